// Stand-in for Minecraft 26.2's LocalPlayer: only the members RenteNix calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class LocalPlayer {
    private final GameProfile profile;

    public LocalPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public UUID getUUID() { return profile.id(); }
}
