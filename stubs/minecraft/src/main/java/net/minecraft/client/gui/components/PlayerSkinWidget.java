// Stand-in for Minecraft 26.2's PlayerSkinWidget: only the members RenteNix calls. It shows the
// player model wearing the skin its supplier gives; drawing the model comes with the launch.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerSkinWidget extends AbstractWidget {
    private final EntityModelSet models;
    private final Supplier<PlayerSkin> skin;

    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.literal(""));
        this.models = models;
        this.skin = skin;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
