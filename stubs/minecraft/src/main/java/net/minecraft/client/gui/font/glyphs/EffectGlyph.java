// Stand-in for Minecraft 26.2's EffectGlyph (the glyph drawn for underline and strikethrough).
package net.minecraft.client.gui.font.glyphs;

public interface EffectGlyph {
}
