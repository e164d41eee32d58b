// Stand-in for Minecraft 26.2's DisconnectedScreen: shown with the reason a connection ended and a
// button back to the screen it names.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shows the wrapped, centred reason over a dark fill; Esc returns to the parent here, while
 * Minecraft's disconnected screen ignores Esc.
 */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(new PlainButton(font, width / 2 - 100, height / 2 + 40, Component.translatable("gui.toMenu"), this::onClose));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xFF1E1E1E);
        graphics.centeredText(font, title, width / 2, height / 2 - 40, 0xFFAAAAAA);
        int y = height / 2 - 20;
        for (FormattedCharSequence line : font.split(reason, width - 50)) {
            graphics.text(font, line, (width - font.width(line)) / 2, y, 0xFFFFFFFF, false);
            y += 12;
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
