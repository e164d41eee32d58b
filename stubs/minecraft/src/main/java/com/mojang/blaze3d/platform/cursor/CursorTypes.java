// Stand-in for Minecraft 26.2's CursorTypes: only the members RenteNix calls.
package com.mojang.blaze3d.platform.cursor;

import org.lwjgl.glfw.GLFW;

public final class CursorTypes {
    public static final CursorType POINTING_HAND = CursorType.createStandardCursor(GLFW.GLFW_POINTING_HAND_CURSOR, "pointing_hand", CursorType.DEFAULT);
    public static final CursorType RESIZE_NS = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_NS_CURSOR, "resize_ns", CursorType.DEFAULT);
    public static final CursorType RESIZE_EW = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_EW_CURSOR, "resize_ew", CursorType.DEFAULT);
    public static final CursorType RESIZE_ALL = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_ALL_CURSOR, "resize_all", CursorType.DEFAULT);

    private CursorTypes() {}
}
