// Stand-in for Minecraft 26.2's NativeImage: only the members RenteNix calls. An RGBA image kept in
// a Java array of ABGR pixels, as the game's native one stores them; drawing uses it as an AWT
// image, made again after a pixel changes.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;
    private BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) throw new IOException("Unsupported image format");
        return of(decoded);
    }

    public static NativeImage of(BufferedImage decoded) {
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) image.setPixel(x, y, abgr(decoded.getRGB(x, y)));
        return image;
    }

    private static int abgr(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return pixels()[y * width + x]; }

    public void setPixel(int x, int y, int abgr) {
        pixels()[y * width + x] = abgr;
        image = null;
    }

    /** Scales the region (x, y, w, h) of this image into all of target, nearest pixel. */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        for (int ty = 0; ty < target.height; ty++)
            for (int tx = 0; tx < target.width; tx++)
                target.setPixel(tx, ty, getPixel(x + tx * w / target.width, y + ty * h / target.height));
    }

    public BufferedImage asBufferedImage() {
        if (image != null) return image;
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) out.setRGB(x, y, abgr(getPixel(x, y)));
        return image = out;
    }

    public void writeToFile(Path file) throws IOException {
        if (!ImageIO.write(asBufferedImage(), "png", file.toFile())) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        pixels = null;
        image = null;
    }
}
