// Stand-in for Minecraft 26.2's KeyboardHandler: only the members RenteNix calls. Key presses
// (and repeats) and typed characters go to the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        // Key releases never reach the screen here, and no key mapping is ever updated. The game
        // also passes releases to the screen and drives key mappings from these events.
        GLFW.glfwSetKeyCallback(window, (handle, key, scancode, action, modifiers) -> {
            Screen screen = minecraft.gui.screen();
            if (screen != null && action != GLFW.GLFW_RELEASE) screen.keyPressed(new KeyEvent(key, scancode, modifiers));
            else if (screen == null && action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_ESCAPE) minecraft.pauseGame(false);
        });
        GLFW.glfwSetCharCallback(window, (handle, codepoint) -> {
            Screen screen = minecraft.gui.screen();
            if (screen != null) screen.charTyped(codepoint);
        });
    }

    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(minecraft.getWindow().handle(), text);
    }
}
