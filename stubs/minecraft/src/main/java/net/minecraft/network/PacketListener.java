// Stand-in for Minecraft 26.2's PacketListener: what handles the packets of one connection phase.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    /** Handles one packet on the game thread; fields holds what follows the packet id. */
    void handlePacket(int id, FriendlyByteBuf fields);

    /** Called once on the game thread when the connection has ended. */
    void onDisconnect(Component reason);
}
