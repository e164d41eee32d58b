// Stand-in for the game's plain button on its own screens (connecting, disconnected): a grey box with
// its centred label that runs its action when clicked.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class PlainButton extends AbstractWidget {
    private final Font font;
    private final Runnable action;

    PlainButton(Font font, int x, int y, Component message, Runnable action) {
        super(x, y, 200, 20, message);
        this.font = font;
        this.action = action;
    }

    @Override public void onClick(MouseButtonEvent event, boolean twice) { action.run(); }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), isHovered() ? 0xFF707070 : 0xFF404040);
        graphics.centeredText(font, getMessage(), getX() + width / 2, getY() + 6, 0xFFFFFFFF);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
