// Stand-in for Minecraft 26.2's PlayerSkinWidget: only the members RenteNix calls. It shows the
// player model wearing the skin its supplier gives, drawn flat from the front.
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

    /** Head, body, arms and legs cut from the skin's 64x64 layout, 16x32 units centred in the widget. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int unit = Math.max(1, Math.min(getWidth() / 16, getHeight() / 32));
        int x = getX() + (getWidth() - 16 * unit) / 2, y = getY() + (getHeight() - 32 * unit) / 2;
        var texture = skin.get().body().texturePath();
        // {x, y, u, v, width, height} in skin pixels.
        int[][] parts = {{4, 0, 8, 8, 8, 8}, {4, 8, 20, 20, 8, 12}, {0, 8, 44, 20, 4, 12}, {12, 8, 36, 52, 4, 12},
                {4, 20, 4, 20, 4, 12}, {8, 20, 20, 52, 4, 12}};
        for (int[] part : parts)
            graphics.blit(texture, x + part[0] * unit, y + part[1] * unit, x + (part[0] + part[4]) * unit, y + (part[1] + part[5]) * unit,
                    part[2] / 64f, (part[2] + part[4]) / 64f, part[3] / 64f, (part[3] + part[5]) / 64f);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
