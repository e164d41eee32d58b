// Stand-in for Minecraft 26.2's GuiEventListener: only the members RenteNix calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Every input handler defaults to false, meaning unhandled; only the two focus methods must be
 * implemented.
 */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean twice) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }

    default boolean keyPressed(KeyEvent event) { return false; }

    default boolean charTyped(int codepoint) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
