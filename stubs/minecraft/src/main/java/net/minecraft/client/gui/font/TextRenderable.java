// Stand-in for Minecraft 26.2's TextRenderable: only the members RenteNix calls.
package net.minecraft.client.gui.font;

import net.minecraft.network.chat.Style;

public interface TextRenderable {
    float top();

    float bottom();

    record Styled(int codepoint, Style style, float left, float top, float right, float bottom) implements TextRenderable {}
}
