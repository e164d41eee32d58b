package pro.rentenix.client;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import pro.rentenix.client.mixin.FontProviderAccess;

/** Bundled-font wrapper that keeps Minecraft widgets visually aligned. */
public final class MenuFont extends Font {
    public static final int LINE_HEIGHT = 16;
    /**
     * invalidateMetrics advances this value. Cached widget metrics compare against it to detect
     * that they are stale.
     */
    private static final AtomicLong METRICS_REVISION = new AtomicLong();
    private static final FontDescription UI = new FontDescription.Resource(Identifier.parse("rentenix:ui"));

    public MenuFont(Provider source) {
        super(new Provider() {
            // The default font is swapped for the bundled UI font; other fonts pass through.
            @Override public GlyphSource glyphs(FontDescription description) {
                return source.glyphs(description.equals(FontDescription.DEFAULT) ? UI : description);
            }
            @Override public EffectGlyph effect() { return source.effect(); }
        });
    }

    public static MenuFont from(Font source) {
        // The cast requires a Font that FontProviderAccess applies to. The new font shares that
        // font's glyph provider.
        return new MenuFont(((FontProviderAccess) source).rentenix$provider());
    }

    /** Locks wrapped widget geometry to metrics that are independent of the native text scale. */
    public static int lineHeight(Font font, int vanillaLineHeight) {
        return font instanceof MenuFont ? LINE_HEIGHT : vanillaLineHeight;
    }

    public static long metricsRevision() {
        return METRICS_REVISION.get();
    }

    /** Marks cached widget metrics as stale by advancing the revision. */
    public static void invalidateMetrics() {
        METRICS_REVISION.incrementAndGet();
    }

    /** Measures actual ink extents, independent of the font's reported line height. */
    public static float visualCenterY(Font font, Component text) {
        // The range starts inverted, so the first glyph with ink sets both ends.
        final float[] extent = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        font.prepareText(text.getVisualOrderText(), 0, 0, -1, false, false, 0)
            .visit(new Font.GlyphVisitor() {
                @Override
                public void acceptGlyph(TextRenderable.Styled glyph) {
                    // Glyphs with no height, such as spaces, do not affect the extent.
                    if (glyph.bottom() > glyph.top()) {
                        extent[0] = Math.min(extent[0], glyph.top());
                        extent[1] = Math.max(extent[1], glyph.bottom());
                    }
                }
            });
        // Returns the midpoint of the inked range, or 7 when the text has no inked glyph.
        return Float.isFinite(extent[0]) ? (extent[0] + extent[1]) / 2 : 7f;
    }
}
