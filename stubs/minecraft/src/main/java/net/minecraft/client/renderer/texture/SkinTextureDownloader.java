// Stand-in for Minecraft 26.2's SkinTextureDownloader: only the members RenteNix calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class SkinTextureDownloader {
    private SkinTextureDownloader() {}

    /**
     * Turns a 64x32 legacy skin into the 64x64 layout, giving the left arm and leg the right ones'
     * pixels mirrored; a 64x64 skin passes as it is. Any other size is refused with null.
     */
    private static NativeImage processLegacySkin(NativeImage image, String name) {
        int height = image.getHeight();
        if (image.getWidth() != 64 || height != 32 && height != 64) {
            image.close();
            System.err.println("Discarding incorrectly sized (" + image.getWidth() + "x" + height + ") skin texture from " + name);
            return null;
        }
        if (height == 64) return image;
        NativeImage skin = new NativeImage(64, 64, true);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++) skin.setPixel(x, y, image.getPixel(x, y));
        image.close();
        for (int y = 16; y < 32; y++)
            for (int x = 0; x < 16; x++) {
                skin.setPixel(16 + 15 - x, 32 + y, skin.getPixel(x, y));
                skin.setPixel(32 + 15 - x, 32 + y, skin.getPixel(40 + x, y));
            }
        return skin;
    }
}
