// Stand-in for Minecraft 26.2's ClientPacketListener: only the members RenteNix calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() { return connection; }

    public void close() {
        connection.disconnect(Component.translatable("disconnect.closed"));
    }
}
