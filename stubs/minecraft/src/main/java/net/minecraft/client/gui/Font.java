// Stand-in for Minecraft 26.2's Font: only the members RenteNix calls. Text is measured with the AWT
// font that the provider gives for each style's font description.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Provider.effect is never called here. prepareText drops its color, shadow and background
 * arguments, which Minecraft's Font uses when it prepares glyphs.
 */
public class Font {
    static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    public final int lineHeight;
    private final Provider provider;

    public Font(Provider provider) {
        this.provider = provider;
        lineHeight = 9;
    }

    public interface Provider {
        GlyphSource glyphs(FontDescription description);

        EffectGlyph effect();
    }

    public interface GlyphVisitor {
        default void acceptGlyph(TextRenderable.Styled glyph) {}
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    java.awt.Font awt(Style style) {
        return provider.glyphs(style.font()).awtFont();
    }

    float advance(int codepoint, Style style) {
        return (float) awt(style).getStringBounds(Character.toString(codepoint), CONTEXT).getWidth();
    }

    public int width(Component text) {
        return width(text.getVisualOrderText());
    }

    public int width(FormattedCharSequence text) {
        float[] width = {0};
        text.accept((index, style, codepoint) -> {
            width[0] += advance(codepoint, style);
            return true;
        });
        return (int) Math.ceil(width[0]);
    }

    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
            boolean includeEmpty, int background) {
        List<TextRenderable.Styled> glyphs = new ArrayList<>();
        float[] left = {x};
        text.accept((index, style, codepoint) -> {
            java.awt.Font font = awt(style);
            String glyph = Character.toString(codepoint);
            float ascent = font.getLineMetrics(glyph, CONTEXT).getAscent();
            Rectangle2D bounds = font.createGlyphVector(CONTEXT, glyph).getVisualBounds();
            float advance = advance(codepoint, style);
            if (includeEmpty || !bounds.isEmpty())
                glyphs.add(new TextRenderable.Styled(codepoint, style, left[0], y + ascent + (float) bounds.getMinY(),
                        left[0] + advance, y + ascent + (float) bounds.getMaxY()));
            left[0] += advance;
            return true;
        });
        return visitor -> glyphs.forEach(visitor::acceptGlyph);
    }

    /** Wraps at spaces, or inside a word longer than the width; a newline always breaks. */
    public List<FormattedCharSequence> split(Component text, int width) {
        record Char(int codepoint, Style style) {}
        List<Char> chars = new ArrayList<>();
        text.getVisualOrderText().accept((index, style, codepoint) -> chars.add(new Char(codepoint, style)));
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.size()) {
            float used = 0;
            int end = start, lastSpace = -1;
            while (end < chars.size() && chars.get(end).codepoint() != '\n') {
                float advance = advance(chars.get(end).codepoint(), chars.get(end).style());
                if (used + advance > width && end > start) break;
                if (chars.get(end).codepoint() == ' ') lastSpace = end;
                used += advance;
                end++;
            }
            boolean wrapped = end < chars.size() && chars.get(end).codepoint() != '\n';
            if (wrapped && lastSpace > start) end = lastSpace;
            List<Char> line = List.copyOf(chars.subList(start, end));
            lines.add(sink -> {
                for (int i = 0; i < line.size(); i++)
                    if (!sink.accept(i, line.get(i).style(), line.get(i).codepoint())) return false;
                return true;
            });
            if (end >= chars.size()) break;
            start = end + (chars.get(end).codepoint() == ' ' || chars.get(end).codepoint() == '\n' ? 1 : 0);
        }
        return lines;
    }
}
