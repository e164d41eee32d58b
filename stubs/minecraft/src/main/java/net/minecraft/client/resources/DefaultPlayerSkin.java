// Stand-in for Minecraft 26.2's DefaultPlayerSkin: only the members RenteNix calls.
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final Identifier STEVE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve");
    private static final PlayerSkin DEFAULT = new PlayerSkin(
            new ClientAsset.ResourceTexture(STEVE, Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")),
            null, null, PlayerModelType.WIDE, true);

    private DefaultPlayerSkin() {}

    public static PlayerSkin getDefaultSkin() { return DEFAULT; }
}
