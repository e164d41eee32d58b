// Stand-in for Minecraft 26.2's Style: only the members RenteNix calls.
package net.minecraft.network.chat;

public record Style(Integer color, FontDescription font, boolean shadow) {
    public static final Style EMPTY = new Style(null, FontDescription.DEFAULT, true);

    public Style withColor(int rgb) { return new Style(rgb, font, shadow); }

    public Style withFont(FontDescription value) { return new Style(color, value, shadow); }

    public Style withoutShadow() { return new Style(color, font, false); }
}
