// Stand-in for Minecraft 26.2's LocalPlayer: the player of this client in a connected world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final GameProfile profile;

    public LocalPlayer(ClientPacketListener connection, GameProfile profile) {
        this.connection = connection;
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public UUID getUUID() { return profile.id(); }
}
