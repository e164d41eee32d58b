// Stand-in for Minecraft 26.2's PlayerSkin: only the members RenteNix calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
        PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
            PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
