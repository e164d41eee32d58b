// Stand-in for Minecraft 26.2's MouseButtonEvent: only the members RenteNix calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
