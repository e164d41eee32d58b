// Stand-in for Minecraft 26.2's GlyphSource: the glyphs of one font description, here an AWT font.
package net.minecraft.client.gui;

public interface GlyphSource {
    java.awt.Font awtFont();
}
