// Stand-in for Minecraft 26.2's GpuBackend: the graphics API a window is created for.
package com.mojang.blaze3d.systems;

public interface GpuBackend {
    /** Sets the GLFW window hints this backend needs before the window is created. */
    void setWindowHints();
}
