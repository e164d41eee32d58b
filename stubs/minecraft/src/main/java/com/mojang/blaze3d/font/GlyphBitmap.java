// Stand-in for Minecraft 26.2's GlyphBitmap: only the members RenteNix calls.
package com.mojang.blaze3d.font;

import com.mojang.blaze3d.textures.GpuTexture;

public interface GlyphBitmap {
    int getPixelWidth();

    int getPixelHeight();

    boolean isColored();

    float getOversample();

    void upload(int x, int y, GpuTexture texture);
}
