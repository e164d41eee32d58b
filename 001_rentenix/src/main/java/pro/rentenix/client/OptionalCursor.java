package pro.rentenix.client;

import org.lwjgl.glfw.GLFW;

public final class OptionalCursor {
    static final Native NATIVE = new Native() {
        @Override public long create(int shape) { return GLFW.glfwCreateStandardCursor(shape); }
        @Override public int error() { return GLFW.glfwGetError(null); }
    };

    /**
     * Tracks cursors made for a hosted engine under the generation current at creation.
     */
    private static final CursorAllocations OWNED = new CursorAllocations(HostLink.generation());

    private OptionalCursor() {}

    /** Optional GLFW standard cursor allocation; an unavailable shape yields 0. */
    public static long createStandard(int shape) {
        boolean hosted = HostLink.managed();
        // Hosted allocation is allowed only while the link is active.
        if (hosted && !HostLink.active()) throw new IllegalStateException("Inactive engine cursor allocation");
        long handle = createStandard(shape, hosted, NATIVE);
        // If registration is refused, 0 is returned as for an unavailable shape.
        if (hosted && handle != 0L
                && !OWNED.register(HostLink.generation(), handle, GLFW::glfwDestroyCursor)) return 0L;
        return handle;
    }

    /** Detaches the window's cursor and releases the cursors owned by the current engine generation. */
    public static void closeHosted(long window) {
        // Does nothing when not hosted or when the link is inactive. A window the link does not
        // own throws.
        if (!HostLink.managed() || !HostLink.active()) return;
        if (!HostLink.borrowedWindow(window)) throw new IllegalStateException("Unowned engine cursor window");
        OWNED.close(HostLink.generation(), () -> GLFW.glfwSetCursor(window, 0L), GLFW::glfwDestroyCursor);
    }

    static long createStandard(int shape, boolean managed, Native glfw) {
        long handle = glfw.create(shape);
        // Unmanaged callers get the raw handle, including 0, with no error check.
        if (!managed || handle != 0L) return handle;
        int error = glfw.error();
        // An error of 0 or GLFW_CURSOR_UNAVAILABLE yields 0. Any other code throws with the code and
        // shape in hex.
        if (error == 0 || error == GLFW.GLFW_CURSOR_UNAVAILABLE) return 0L;
        throw new IllegalStateException("GLFW standard cursor allocation failed: 0x"
            + Integer.toHexString(error) + " (shape 0x" + Integer.toHexString(shape) + ")");
    }

    interface Native {
        long create(int shape);
        int error();
    }
}
