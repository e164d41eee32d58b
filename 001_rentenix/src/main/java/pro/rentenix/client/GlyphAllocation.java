/*
 * Wraps a glyph bitmap so it reports one pixel more width and height than the wrapped one, passing
 * colour and oversample through unchanged; any upload throws, so an instance can describe a size
 * but never supply pixels.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.font.GlyphBitmap;
import com.mojang.blaze3d.textures.GpuTexture;

public record GlyphAllocation(GlyphBitmap original) implements GlyphBitmap {
    @Override
    public int getPixelWidth() { return original.getPixelWidth() + 1; }

    @Override
    public int getPixelHeight() { return original.getPixelHeight() + 1; }

    @Override
    public boolean isColored() { return original.isColored(); }

    @Override
    public float getOversample() { return original.getOversample(); }

    public void upload(int x, int y, GpuTexture texture) {
        throw new IllegalStateException("Allocation bitmap must not be uploaded");
    }
}
