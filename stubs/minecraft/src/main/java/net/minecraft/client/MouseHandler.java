// Stand-in for Minecraft 26.2's MouseHandler: turns the window's pointer events into the open
// screen's events at the GUI scale: presses (a second one within 250 ms is a double click), drags
// while a button is held, releases and scrolling.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private int lastButton = -1;
    private long lastPress;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        GLFW.glfwSetCursorPosCallback(window, (handle, x, y) -> onMove(x, y));
        GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, modifiers) -> onButton(button, action, modifiers));
        GLFW.glfwSetScrollCallback(window, (handle, horizontal, vertical) -> {
            Screen screen = minecraft.gui.screen();
            // Raw wheel offsets go to the screen here. The game first scales them by the
            // wheel-sensitivity option and, with discrete scrolling on, reduces them to their
            // sign.
            if (screen != null) screen.mouseScrolled(guiX(), guiY(), horizontal, vertical);
        });
    }

    public double guiX() {
        Window window = minecraft.getWindow();
        return xpos * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
    }

    public double guiY() {
        Window window = minecraft.getWindow();
        return ypos * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
    }

    private void onMove(double x, double y) {
        double fromX = guiX(), fromY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen == null || activeButton < 0) return;
        double toX = guiX(), toY = guiY();
        screen.mouseDragged(new MouseButtonEvent(toX, toY, new MouseButtonInfo(activeButton, 0)), toX - fromX, toY - fromY);
    }

    private void onButton(int button, int action, int modifiers) {
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), new MouseButtonInfo(button, modifiers));
        if (action == GLFW.GLFW_PRESS) {
            long now = System.currentTimeMillis();
            boolean twice = button == lastButton && now - lastPress < 250L;
            lastButton = button;
            lastPress = now;
            activeButton = button;
            if (screen != null) screen.mouseClicked(event, twice);
        } else {
            if (button == activeButton) activeButton = -1;
            if (screen != null) screen.mouseReleased(event);
        }
    }
}
