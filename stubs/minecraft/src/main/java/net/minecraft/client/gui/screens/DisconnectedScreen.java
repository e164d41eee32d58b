// Stand-in for Minecraft 26.2's DisconnectedScreen: shown with the reason a connection ended.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
