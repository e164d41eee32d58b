// Stand-in for Minecraft 26.2's FormattedCharSequence: only the members RenteNix calls.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // Lone surrogates pass through unchanged here; the game replaces them with U+FFFD.
            for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1))
                if (!sink.accept(i, style, text.codePointAt(i))) return false;
            return true;
        };
    }

    default FormattedCharSequence and(List<Component> rest) {
        return sink -> {
            if (!accept(sink)) return false;
            for (Component part : rest) if (!part.getVisualOrderText().accept(sink)) return false;
            return true;
        };
    }
}
