// Stand-in for Minecraft 26.2's ConnectScreen: only the members RenteNix calls. It shows the
// connection status and a cancel button that returns to the screen it came from.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private final Component connectFailedTitle;
    private Component status = Component.translatable("connect.connecting");
    private ServerAddress address;

    private ConnectScreen(Screen parent, Component connectFailedTitle) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.connectFailedTitle = connectFailedTitle;
    }

    /** Opens the screen for address; opening the connection itself comes with the game server. */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
            boolean quickPlay, TransferState transfer) {
        ConnectScreen screen = new ConnectScreen(parent, Component.translatable("connect.failed"));
        screen.address = address;
        minecraft.gui.setScreen(screen);
    }

    @Override
    protected void init() {
        addRenderableWidget(new AbstractWidget(width / 2 - 100, height / 4 + 132, 200, 20, Component.translatable("gui.cancel")) {
            @Override public void onClick(MouseButtonEvent event, boolean twice) {
                minecraft.gui.setScreen(parent);
            }

            @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
                graphics.fill(getX(), getY(), getRight(), getBottom(), isHovered() ? 0xFF707070 : 0xFF404040);
                graphics.centeredText(font, getMessage(), getX() + width / 2, getY() + 6, 0xFFFFFFFF);
            }

            @Override protected void updateWidgetNarration(NarrationElementOutput output) {
                defaultButtonNarrationText(output);
            }
        });
    }

    @Override
    public void tick() {}

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, status, width / 2, height / 2 - 50, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
