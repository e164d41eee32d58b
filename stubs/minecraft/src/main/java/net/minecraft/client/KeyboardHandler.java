// Stand-in for Minecraft 26.2's KeyboardHandler: only the members RenteNix calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(minecraft.getWindow().handle(), text);
    }
}
