// Stand-in for Minecraft 26.2's AbstractWidget: only the members RenteNix calls. A widget keeps its
// bounds, message and tooltip (shown while hovered), and turns clicks, drags and releases inside it
// into its handlers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Vector2i;

/**
 * Positions every tooltip beside the pointer and shows it at once, unlike Minecraft's widgets,
 * which hold tooltips in a delayed holder with their own positioners.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** A tooltip sits up and right of the pointer, kept on the screen. */
    private static final ClientTooltipPositioner BESIDE_POINTER = (screenWidth, screenHeight, x, y, width, height) ->
            new Vector2i(Math.clamp(x + 12, 0, Math.max(0, screenWidth - width)), Math.clamp(y - 12, 0, Math.max(0, screenHeight - height)));
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        if (tooltip != null && isHovered)
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), BESIDE_POINTER, mouseX, mouseY, isFocused());
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add("title", message);
    }

    /** Asks for the hand cursor while the pointer is over an active widget. */
    protected void handleCursor(GuiGraphicsExtractor graphics) {
        if (isHovered && active) graphics.requestCursor(com.mojang.blaze3d.platform.cursor.CursorTypes.POINTING_HAND);
    }

    public void onClick(MouseButtonEvent event, boolean twice) {}

    public void onRelease(MouseButtonEvent event) {}

    protected void onDrag(MouseButtonEvent event, double dx, double dy) {}

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        // Only the left button counts. Unlike Minecraft's AbstractWidget, a click here plays no
        // button sound before onClick runs.
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, twice);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() != 0) return false;
        onRelease(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (event.button() != 0) return false;
        onDrag(event, dx, dy);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override public boolean isFocused() { return focused; }

    public boolean isHovered() { return isHovered; }

    public boolean isHoveredOrFocused() { return isHovered || focused; }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public int getRight() { return x + width; }

    public int getBottom() { return y + height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
}
