/*
 * Lets the game window be one lent by the host. When hosted, window creation returns
 * HostLink.borrowWindow() instead of creating a GLFW window. During construction, a borrowed
 * window's current position, size and fullscreen state are read back in place of setMode, and
 * windowed bounds come from HostLink when it offers valid ones. On close, a borrowed window stores
 * its windowed bounds with HostLink and is not destroyed. Closes while hosted but inactive are
 * ignored.
 */
package pro.rentenix.client.mixin;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuBackend;

import java.nio.IntBuffer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pro.rentenix.client.HostLink;

@Mixin(Window.class)
public abstract class HostWindowMixin {

    @Shadow private long handle;
    @Shadow private int x;
    @Shadow private int y;
    @Shadow private int width;
    @Shadow private int height;
    @Shadow private int windowedX;
    @Shadow private int windowedY;
    @Shadow private int windowedWidth;
    @Shadow private int windowedHeight;
    @Shadow private boolean fullscreen;
    @Shadow private boolean actuallyFullscreen;

    @Shadow
    private void setMode() {
        throw new AssertionError();
    }

    @Inject(method = "createGlfwWindow", at = @At("HEAD"), cancellable = true)
    private static void rentenix$borrow(int width, int height, String title, long monitor, GpuBackend backend,
            CallbackInfoReturnable<Long> callback) {
        // Setting a return value skips vanilla's own window creation entirely.
        if (HostLink.managed()) callback.setReturnValue(HostLink.borrowWindow());
    }

    // A close after the host has released the engine is ignored; a borrowed
    // window remembers its windowed bounds before closing.
    @Inject(method = "close", at = @At("HEAD"), cancellable = true)
    private void rentenix$staleClose(CallbackInfo callback) {
        if (HostLink.managed() && !HostLink.active()) {
            callback.cancel();
            return;
        }
        // Saved before vanilla close runs, while this Window still holds its windowed bounds.
        if (HostLink.borrowedWindow(handle))
            HostLink.rememberWindowBounds(windowedX, windowedY, windowedWidth, windowedHeight);
    }

    /*
     * For a borrowed window, read its current geometry instead of running
     * vanilla's setMode(); windowed bounds come from the host when it has them.
     */
    @Redirect(method = "<init>",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;setMode()V"))
    private void rentenix$keepGeometry(Window window) {
        // Windows this client created itself keep vanilla setMode.
        if (!HostLink.borrowedWindow(handle)) {
            setMode();
            return;
        }
        // Stack buffers receive the out-values GLFW fills in and are released when the try block
        // ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer px = stack.mallocInt(1);
            IntBuffer py = stack.mallocInt(1);
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            // The window position is not queried on Wayland.
            if (!Window.getPlatform().equals("wayland")) {
                GLFW.glfwGetWindowPos(handle, px, py);
                x = px.get(0);
                y = py.get(0);
            }
            GLFW.glfwGetWindowSize(handle, w, h);
            width = w.get(0);
            height = h.get(0);
            // A nonzero monitor means GLFW fullscreen, so both fullscreen flags are set to the
            // same value.
            fullscreen = actuallyFullscreen = GLFW.glfwGetWindowMonitor(handle) != 0L;
            int[] restored = HostLink.windowedBounds();
            // Host bounds are used only when there are exactly four values with positive width and
            // height; for example, a height of 0 falls back to the geometry just read.
            if (restored == null || restored.length != 4 || restored[2] <= 0 || restored[3] <= 0) {
                windowedX = x;
                windowedY = y;
                windowedWidth = width;
                windowedHeight = height;
            } else {
                windowedX = restored[0];
                windowedY = restored[1];
                windowedWidth = restored[2];
                windowedHeight = restored[3];
            }
        }
    }

    @Redirect(method = "close",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwDestroyWindow(J)V"))
    private void rentenix$keepWindow(long handle) {
        // The parameter shadows the field; only windows that are not borrowed are destroyed.
        if (!HostLink.borrowedWindow(handle)) GLFW.glfwDestroyWindow(handle);
    }
}
