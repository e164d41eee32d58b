// Stand-in for Minecraft 26.2's CursorType: only the members RenteNix calls, and how the game shows
// a cursor on its window.
package com.mojang.blaze3d.platform.cursor;

import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;

public final class CursorType {
    public static final CursorType DEFAULT = new CursorType("default", 0L);
    private final String name;
    private final long handle;

    private CursorType(String name, long handle) {
        this.name = name;
        this.handle = handle;
    }

    /** A GLFW standard cursor, or fallback where the platform has no such shape. */
    public static CursorType createStandardCursor(int shape, String name, CursorType fallback) {
        long handle = GLFW.glfwCreateStandardCursor(shape);
        return handle == 0L ? fallback : new CursorType(name, handle);
    }

    public void select(Window window) { GLFW.glfwSetCursor(window.handle(), handle); }

    @Override public String toString() { return name; }
}
