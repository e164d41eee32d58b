// Stand-in for Minecraft 26.2's FormattedCharSink: only the members RenteNix calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSink {
    boolean accept(int index, Style style, int codepoint);
}
