// Stand-in for Minecraft 26.2's GuiGraphicsExtractor: only the members RenteNix calls. It draws a
// frame's GUI calls with Java2D onto the frame's canvas, in GUI units scaled to the window's pixels,
// through the pose and inside the innermost scissor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.joml.Vector2ic;

/**
 * nextStratum has an empty body here, so later calls cover earlier ones only through Java2D draw
 * order, not by the layering Minecraft's GuiGraphicsExtractor does. Textures are drawn from their
 * pixel images on the CPU, and requested cursors are only stored for the caller to read back.
 */
public class GuiGraphicsExtractor {
    /** Tinted copies of images, per ARGB tint. */
    private static final Map<BufferedImage, Map<Integer, BufferedImage>> TINTED = new WeakHashMap<>();
    /** Regions of images scaled to a size on the window. */
    private static final Map<BufferedImage, Map<List<Object>, BufferedImage>> SCALED = new WeakHashMap<>();
    private final Graphics2D canvas;
    private final AffineTransform base;
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private CursorType cursor = CursorType.DEFAULT;
    private Runnable deferredTooltip;

    public GuiGraphicsExtractor(Graphics2D canvas, int width, int height, int scale) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        base = AffineTransform.getScaleInstance(scale, scale);
        canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        canvas.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    public void requestCursor(CursorType type) { cursor = type; }

    public CursorType cursor() { return cursor; }

    /** Everything after this is drawn above what came before. */
    public void nextStratum() {}

    /** Clips to the rectangle as the pose places it, within the enclosing scissor. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f from = pose.transformPosition(x0, y0, new Vector2f()), to = pose.transformPosition(x1, y1, new Vector2f());
        Rectangle area = new Rectangle2D.Float(Math.min(from.x, to.x), Math.min(from.y, to.y),
                Math.abs(to.x - from.x), Math.abs(to.y - from.y)).getBounds();
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
        clip();
    }

    public void disableScissor() {
        scissors.pop();
        clip();
    }

    private void clip() {
        canvas.setTransform(base);
        canvas.setClip(scissors.peek());
    }

    /** Sets the canvas to the current pose; false when the colour has no alpha and nothing shows. */
    private boolean prepare(int color) {
        AffineTransform transform = new AffineTransform(base);
        transform.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        canvas.setTransform(transform);
        canvas.setColor(new Color(color, true));
        return color >>> 24 != 0;
    }

    /** Runs once the frame's GUI is extracted: the deferred tooltip is drawn last, above the rest. */
    public void renderDeferredElements() {
        Runnable tooltip = deferredTooltip;
        deferredTooltip = null;
        if (tooltip != null) tooltip.run();
    }

    /** The frame's tooltip: the first set wins unless a focused widget's comes later. */
    public void setTooltipForNextFrame(Font font, Component message, ClientTooltipPositioner positioner, int mouseX, int mouseY,
            boolean focused) {
        if (deferredTooltip != null && !focused) return;
        int boxWidth = font.width(message) + 8;
        deferredTooltip = () -> {
            // The tooltip is a single line in a flat filled box 17 units high, not Minecraft's
            // tooltip background. A focused widget's tooltip still replaces one set earlier in the
            // frame.
            Vector2ic at = positioner.positionTooltip(width, height, mouseX, mouseY, boxWidth, 17);
            fill(at.x(), at.y(), at.x() + boxWidth, at.y() + 17, 0xF0100010);
            text(font, message, at.x() + 4, at.y() + 4, 0xFFFFFFFF, true);
        };
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if (prepare(color)) canvas.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    /**
     * Glyph by glyph, advancing as Font measures; a style's colour replaces the RGB of color, and a
     * shadow, a quarter as bright, is drawn one unit down and right.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (!prepare(color)) return;
        float[] left = {x};
        text.accept((index, style, codepoint) -> {
            java.awt.Font awt = font.awt(style);
            String glyph = Character.toString(codepoint);
            float baseline = y + awt.getLineMetrics(glyph, Font.CONTEXT).getAscent();
            int argb = style.color() == null ? color : color & 0xFF000000 | style.color() & 0xFFFFFF;
            canvas.setFont(awt);
            if (shadow && style.shadow()) {
                canvas.setColor(new Color(argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2, true));
                canvas.drawString(glyph, left[0] + 1, baseline + 1);
            }
            canvas.setColor(new Color(argb, true));
            canvas.drawString(glyph, left[0], baseline);
            left[0] += font.advance(codepoint, style);
            return true;
        });
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        AbstractTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(texture);
        blit(loaded.getTextureView(), loaded.getSampler(), x0, y0, x1, y1, u0, u1, v0, v1);
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1) {
        draw(texture, sampler, x0, y0, x1, y1, u0, u1, v0, v1, 0xFFFFFFFF);
    }

    /** The region (u, v, regionWidth x regionHeight) of a textureWidth x textureHeight texture, tinted. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // pipeline is ignored here, so every blit uses the canvas's current Java2D compositing;
        // Minecraft's draws through the given pipeline.
        AbstractTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(texture);
        draw(loaded.getTextureView(), loaded.getSampler(), x, y, x + width, y + height, u / textureWidth,
                (u + regionWidth) / textureWidth, v / textureHeight, (v + regionHeight) / textureHeight, color);
    }

    private void draw(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1, int color) {
        if (texture == null || !prepare(color)) return;
        BufferedImage plain = texture.texture().pixels().asBufferedImage();
        BufferedImage image = color == 0xFFFFFFFF ? plain : TINTED.computeIfAbsent(plain, key -> new HashMap<>()).computeIfAbsent(color, tint -> {
            float[] factors = {(tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f};
            return new RescaleOp(factors, new float[4], null).filter(plain, null);
        });
        Object filter = sampler.filter() == FilterMode.LINEAR
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        int w = image.getWidth(), h = image.getHeight();
        int[] source = {Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h)};
        AffineTransform to = canvas.getTransform();
        if (to.getShearX() != 0 || to.getShearY() != 0) {
            canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter);
            canvas.drawImage(image, x0, y0, x1, y1, source[0], source[1], source[2], source[3], null);
            return;
        }
        // Scaling is slow in Java2D, so the region is scaled to its size on the window once and kept.
        int dx0 = (int) Math.round(to.getScaleX() * x0 + to.getTranslateX()), dx1 = (int) Math.round(to.getScaleX() * x1 + to.getTranslateX());
        int dy0 = (int) Math.round(to.getScaleY() * y0 + to.getTranslateY()), dy1 = (int) Math.round(to.getScaleY() * y1 + to.getTranslateY());
        boolean flipX = dx1 < dx0, flipY = dy1 < dy0;
        int[] region = {source[flipX ? 2 : 0], source[flipY ? 3 : 1], source[flipX ? 0 : 2], source[flipY ? 1 : 3]};
        int dw = Math.abs(dx1 - dx0), dh = Math.abs(dy1 - dy0);
        if (dw == 0 || dh == 0) return;
        Map<List<Object>, BufferedImage> sizes = SCALED.computeIfAbsent(image, key -> new HashMap<>());
        if (sizes.size() > 8) sizes.clear();
        BufferedImage scaled = sizes.computeIfAbsent(List.of(region[0], region[1], region[2], region[3], dw, dh, filter), key -> {
            BufferedImage out = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D scaling = out.createGraphics();
            scaling.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter);
            scaling.drawImage(image, 0, 0, dw, dh, region[0], region[1], region[2], region[3], null);
            scaling.dispose();
            return out;
        });
        canvas.setTransform(new AffineTransform());
        canvas.drawImage(scaled, Math.min(dx0, dx1), Math.min(dy0, dy1), null);
    }
}
