/*
 * Draws and drives custom controls for a frameless game window: three buttons that minimize,
 * maximize or restore, and close the window, plus resize cursors near the edges and mouse presses
 * that start a move or resize. Mouse and tick events from a screen pass through this class into a
 * WindowChromeController, which keeps the gesture state. The controller acts on the real window
 * through NativeHost, the GLFW-backed implementation of its Host interface. The buttons query the
 * controller every frame to pick their icon and label, so they follow maximize and fullscreen
 * changes made elsewhere. A press must start a gesture before drag does anything, and release or
 * cancel ends it.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;

public final class WindowChrome {
    private final WindowChromeController controller;

    public WindowChrome(Minecraft minecraft) {
        this.controller = new WindowChromeController(new NativeHost(minecraft));
    }

    /**
     * These are platform names as returned by Window.getPlatform; on any other platform NativeHost
     * reports the window as not movable, and the controller then refuses both moves and resizes.
     */
    public static boolean framelessPlatform(String platform) {
        return platform.equals("cocoa") || platform.equals("win32") || platform.equals("x11");
    }
    /**
     * The buttons are 32 wide with a 4-pixel gap and are laid out from the right edge. For a width
     * of 1000 they sit at x 884, 920 and 956, and the last one ends at 988, 12 pixels from the
     * edge.
     */
    public List<Button> buttons(int width) {
        return List.of(new Button(width - 116, Action.MINIMIZE), new Button(width - 80, Action.MAXIMIZE), new Button(width - 44, Action.CLOSE));
    }
    /**
     * The hit area spans the whole button strip. It runs from the left edge of minimize
     * (width-116) to the right edge of close (width-12), and from y 6 to 34, matching the buttons'
     * y of 6 and height of 28.
     */
    public static boolean controlsHit(double x, double y, int width) { return x >= width - 116 && x < width - 12 && y >= 6 && y < 34; }
    /**
     * Returns true when the controller started a move or resize, or toggled zoom on a header
     * double click. False means the event was not taken as a chrome gesture.
     */
    public boolean press(MouseButtonEvent event, boolean twice, int width, int height, boolean headerAllowed) { return controller.press(event.x(), event.y(), event.button(), twice, width, height, headerAllowed); }
    public boolean drag() { return controller.drag(); }
    public void release(MouseButtonEvent event) { controller.release(event.button()); }
    public void tick() { controller.tick(); }
    public void cancel() { controller.cancel(); }

    /**
     * Requests a cursor only while the pointer is within EDGE pixels of a window edge and the
     * window can be resized; otherwise the cursor request is left alone. A corner such as x=2, y=2
     * sets both LEFT and TOP, which gives RESIZE_ALL.
     */
    public void cursor(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!controller.canResize()) return;
        int edges = WindowChromeController.edges(x, y, width, height);
        if (edges == 0) return;
        boolean horizontal = (edges & (WindowChromeController.LEFT | WindowChromeController.RIGHT)) != 0;
        boolean vertical = (edges & (WindowChromeController.TOP | WindowChromeController.BOTTOM)) != 0;
        graphics.requestCursor(horizontal && vertical ? CursorTypes.RESIZE_ALL : horizontal ? CursorTypes.RESIZE_EW : CursorTypes.RESIZE_NS);
    }

    private enum Action { MINIMIZE, MAXIMIZE, CLOSE }

    public final class Button extends AbstractWidget {
        private final Action action;
        /**
         * This cache key combines the label and the client language; it stays empty until the
         * first updateLabel.
         */
        private String tooltipKey = "";
        /**
         * The message starts empty, and updateLabel immediately fills in the translated label and
         * the tooltip.
         */
        private Button(int x, Action action) { super(x, 6, 32, 28, Theme.component("")); this.action = action; updateLabel(); }

        private String label() {
            return switch (action) {
                case MINIMIZE -> "minimizeWindow";
                // The restore wording shows while restoredIcon reports the window as fullscreen or
                // maximized.
                case MAXIMIZE -> controller.restoredIcon() ? "restoreWindow" : "maximizeWindow";
                case CLOSE -> "closeWindow";
            };
        }

        /**
         * Runs every frame from the render method, but it rebuilds the message and the Tooltip
         * only when the label or the language has changed since the last call.
         */
        private void updateLabel() {
            String key = label() + ":" + RenteNixClient.INSTANCE.language;
            if (key.equals(tooltipKey)) return;
            tooltipKey = key;
            setMessage(Theme.component(Theme.t(label())));
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            updateLabel();
            boolean hover = isHoveredOrFocused();
            // On hover, the close button gets its own color and the other two buttons share
            // another; buttons that are not hovered use Theme.CHROME.
            int color = hover ? action == Action.CLOSE ? 0xFFC94343 : 0xFF37434A : Theme.CHROME;
            Theme.round(graphics, getX(), getY(), width, height, 5, color);
            // Draws an accent rectangle inset by 2, then redraws the fill inset by 3, which leaves
            // a 1-pixel accent outline as the focus ring.
            if (isFocused()) {
                Theme.round(graphics, getX() + 2, getY() + 2, width - 4, height - 4, 3, Theme.ACCENT);
                Theme.round(graphics, getX() + 3, getY() + 3, width - 6, height - 6, 2, color);
            }
            String icon = switch (action) {
                case MINIMIZE -> "minus";
                case MAXIMIZE -> controller.restoredIcon() ? "minimize" : "maximize";
                case CLOSE -> "x";
            };
            // Centers the 16-pixel icon; in a 32x28 button it lands 8 pixels from the left and 6
            // from the top.
            Theme.lightIcon(graphics, icon, getX() + (width - 16) / 2, getY() + (height - 16) / 2, 16);
            handleCursor(graphics);
        }

        @Override public void onClick(MouseButtonEvent event, boolean twice) { activate(); }
        private void activate() {
            switch (action) {
                case MINIMIZE -> controller.minimize();
                case MAXIMIZE -> controller.zoom();
                case CLOSE -> controller.close();
            }
        }
        /**
         * Enter, Space and keypad Enter activate the button, but only while it is active. Any
         * other key returns false so it passes on to other handlers.
         */
        @Override public boolean keyPressed(KeyEvent event) {
            if (!active || (event.key() != GLFW.GLFW_KEY_ENTER && event.key() != GLFW.GLFW_KEY_SPACE && event.key() != GLFW.GLFW_KEY_KP_ENTER)) return false;
            activate();
            return true;
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }

    /**
     * All positions and sizes here are GLFW screen coordinates, not GUI units.
     */
    private static final class NativeHost implements WindowChromeController.Host {
        private final Minecraft minecraft;
        private final Window window;
        NativeHost(Minecraft minecraft) { this.minecraft = minecraft; this.window = minecraft.getWindow(); }
        @Override public boolean movable() { return framelessPlatform(Window.getPlatform()); }
        @Override public boolean fullscreen() { return window.isFullscreen(); }
        @Override public boolean maximized() { return GLFW.glfwGetWindowAttrib(window.handle(), GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE; }
        @Override public boolean focused() { return window.isFocused(); }
        @Override public boolean leftPressed() { return GLFW.glfwGetMouseButton(window.handle(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS; }
        @Override public WindowChromeController.Bounds bounds() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer x = stack.mallocInt(1); IntBuffer y = stack.mallocInt(1); IntBuffer w = stack.mallocInt(1); IntBuffer h = stack.mallocInt(1);
                GLFW.glfwGetWindowPos(window.handle(), x, y); GLFW.glfwGetWindowSize(window.handle(), w, h);
                return new WindowChromeController.Bounds(x.get(0), y.get(0), w.get(0), h.get(0));
            }
        }
        /**
         * The pointer's screen position is the window position plus the cursor position inside the
         * window. Because of this, drag offsets stay correct while the window itself moves under
         * the cursor.
         */
        @Override public WindowChromeController.Pointer pointer() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer x = stack.mallocInt(1); IntBuffer y = stack.mallocInt(1); DoubleBuffer cx = stack.mallocDouble(1); DoubleBuffer cy = stack.mallocDouble(1);
                GLFW.glfwGetWindowPos(window.handle(), x, y); GLFW.glfwGetCursorPos(window.handle(), cx, cy);
                return new WindowChromeController.Pointer(x.get(0) + cx.get(0), y.get(0) + cy.get(0));
            }
        }
        /** Work area of the monitor nearest to the pointer, or null if none is known. */
        @Override public WindowChromeController.Bounds workArea(WindowChromeController.Pointer pointer) {
            // Returns null when GLFW lists no monitors, or when every work area has a non-positive
            // size; the controller then skips clamping.
            PointerBuffer monitors = GLFW.glfwGetMonitors();
            if (monitors == null) return null;
            WindowChromeController.Bounds nearest = null;
            double distance = Double.POSITIVE_INFINITY;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer x = stack.mallocInt(1); IntBuffer y = stack.mallocInt(1); IntBuffer w = stack.mallocInt(1); IntBuffer h = stack.mallocInt(1);
                for (int i = 0; i < monitors.limit(); i++) {
                    GLFW.glfwGetMonitorWorkarea(monitors.get(i), x, y, w, h);
                    if (w.get(0) <= 0 || h.get(0) <= 0) continue;
                    var area = new WindowChromeController.Bounds(x.get(0), y.get(0), w.get(0), h.get(0));
                    // The distance is zero on an axis where the pointer lies inside the area. For
                    // an area at x 0 with width 1920 and the pointer at x 2000, dx is 80.
                    double dx = Math.max(0, Math.max(area.x() - pointer.x(), pointer.x() - area.x() - area.width()));
                    double dy = Math.max(0, Math.max(area.y() - pointer.y(), pointer.y() - area.y() - area.height()));
                    double d = dx * dx + dy * dy;
                    // Squared distances are enough for the comparison. A strict less-than keeps
                    // the first of two equally near monitors.
                    if (d < distance) { nearest = area; distance = d; }
                }
            }
            return nearest;
        }
        /**
         * The position call is ignored on platforms that are not movable.
         */
        @Override public void position(int x, int y) { if (movable()) GLFW.glfwSetWindowPos(window.handle(), x, y); }
        @Override public void size(int width, int height) { GLFW.glfwSetWindowSize(window.handle(), width, height); }
        @Override public void maximize() { GLFW.glfwMaximizeWindow(window.handle()); }
        @Override public void restore() { GLFW.glfwRestoreWindow(window.handle()); }
        /**
         * The controller calls this only while fullscreen() is true, so the toggle always leaves
         * fullscreen.
         */
        @Override public void leaveFullscreen() { window.toggleFullScreen(); }
        @Override public void minimize() { GLFW.glfwIconifyWindow(window.handle()); }
        @Override public void close() { minecraft.stop(); }
    }
}
