// Stand-in for Minecraft 26.2's ClientConfigurationPacketListenerImpl: the listener of a connection
// in its configuration phase.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientConfigurationPacketListenerImpl {
    private final Connection connection;

    public ClientConfigurationPacketListenerImpl(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() { return connection; }
}
