// Stand-in for Minecraft 26.2's ClientLevel: only the members RenteNix calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ClientLevel {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void disconnect(Component reason) {
        connection.getConnection().disconnect(reason);
    }
}
