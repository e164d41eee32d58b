// Stand-in for Minecraft 26.2's Connection: only the members RenteNix calls. One connection to a
// server (or an in-memory one to the integrated server) and the listener its packets go to.
package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;

public class Connection {
    private final SocketAddress remoteAddress;
    private final boolean memory;
    private volatile Object packetListener;
    private volatile boolean connected = true;
    private volatile Component disconnectReason;

    public Connection(SocketAddress remoteAddress, boolean memory) {
        this.remoteAddress = remoteAddress;
        this.memory = memory;
    }

    public SocketAddress getRemoteAddress() { return remoteAddress; }

    public boolean isMemoryConnection() { return memory; }

    public boolean isConnected() { return connected; }

    public Object getPacketListener() { return packetListener; }

    public void setListener(Object listener) { packetListener = listener; }

    public void disconnect(Component reason) {
        if (!connected) return;
        disconnectReason = reason;
        connected = false;
    }
}
