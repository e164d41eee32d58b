// Stand-in for Minecraft 26.2's Window: only the members RenteNix calls. It owns the game's GLFW
// window, its windowed and fullscreen geometry (kept current from the window's move and resize
// events) and the GUI scale.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.GpuBackend;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

public final class Window implements AutoCloseable {
    private long handle;
    private int x;
    private int y;
    private int width;
    private int height;
    private int windowedX;
    private int windowedY;
    private int windowedWidth;
    private int windowedHeight;
    private boolean fullscreen;
    private boolean actuallyFullscreen;
    private int guiScale = 1;

    public Window(int width, int height, String title, boolean fullscreen, GpuBackend backend) {
        this.windowedWidth = this.width = width;
        this.windowedHeight = this.height = height;
        this.fullscreen = fullscreen;
        handle = createGlfwWindow(width, height, title, 0L, backend);
        setMode();
        GLFW.glfwSetWindowPosCallback(handle, (window, px, py) -> {
            this.x = px;
            this.y = py;
            if (!this.fullscreen) {
                windowedX = px;
                windowedY = py;
            }
        });
        GLFW.glfwSetWindowSizeCallback(handle, (window, w, h) -> {
            if (w < 1 || h < 1) return;
            this.width = w;
            this.height = h;
            if (!this.fullscreen) {
                windowedWidth = w;
                windowedHeight = h;
            }
        });
    }

    public static long createGlfwWindow(int width, int height, String title, long monitor, GpuBackend backend) {
        GLFW.glfwDefaultWindowHints();
        backend.setWindowHints();
        long handle = GLFW.glfwCreateWindow(width, height, title, monitor, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW window creation failed");
        return handle;
    }

    public static String getPlatform() {
        return switch (GLFW.glfwGetPlatform()) {
            case GLFW.GLFW_PLATFORM_WIN32 -> "win32";
            case GLFW.GLFW_PLATFORM_COCOA -> "cocoa";
            case GLFW.GLFW_PLATFORM_WAYLAND -> "wayland";
            case GLFW.GLFW_PLATFORM_X11 -> "x11";
            default -> "null";
        };
    }

    /** Puts the window on the primary monitor when fullscreen, else back at its windowed bounds. */
    private void setMode() {
        // This stub always uses the primary monitor and its current video mode. The game instead
        // goes fullscreen on the monitor the window overlaps most, and uses the preferred video
        // mode when one is set.
        long monitor = GLFW.glfwGetPrimaryMonitor();
        GLFWVidMode mode = monitor == 0L ? null : GLFW.glfwGetVideoMode(monitor);
        if (fullscreen && mode != null) {
            x = 0;
            y = 0;
            width = mode.width();
            height = mode.height();
            GLFW.glfwSetWindowMonitor(handle, monitor, x, y, width, height, mode.refreshRate());
        } else {
            x = windowedX;
            y = windowedY;
            width = windowedWidth;
            height = windowedHeight;
            GLFW.glfwSetWindowMonitor(handle, 0L, x, y, width, height, GLFW.GLFW_DONT_CARE);
        }
        actuallyFullscreen = fullscreen && mode != null;
    }

    public long handle() { return handle; }

    public boolean isFullscreen() { return actuallyFullscreen; }

    public boolean isFocused() { return GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE; }

    public void toggleFullScreen() {
        if (!actuallyFullscreen) {
            windowedX = x;
            windowedY = y;
            windowedWidth = width;
            windowedHeight = height;
        }
        fullscreen = !actuallyFullscreen;
        setMode();
    }

    public void setTitle(String title) { GLFW.glfwSetWindowTitle(handle, title); }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    /** The framebuffer's width, which differs from the window's on scaled displays. */
    public int getWidth() { return framebuffer()[0]; }

    public int getHeight() { return framebuffer()[1]; }

    private int[] framebuffer() {
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return new int[] {w[0], h[0]};
    }

    public int getGuiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = scale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(getWidth() / (double) guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(getHeight() / (double) guiScale); }

    /** The largest scale up to preferred (0: no limit) that leaves at least 320x240 GUI pixels. */
    public int calculateScale(int preferred, boolean unicode) {
        int width = getWidth(), height = getHeight(), scale = 1;
        while (scale != preferred && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (unicode && scale % 2 != 0) scale++;
        return scale;
    }

    @Override
    public void close() {
        Callbacks.glfwFreeCallbacks(handle);
        GLFW.glfwDestroyWindow(handle);
    }
}
