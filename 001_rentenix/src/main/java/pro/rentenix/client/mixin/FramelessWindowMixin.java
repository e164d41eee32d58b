/*
 * Mixin into Window that hooks createGlfwWindow just before GLFW makes the window. On platforms
 * that WindowChrome.framelessPlatform accepts, it turns the GLFW_DECORATED hint off.
 */
package pro.rentenix.client.mixin;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuBackend;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pro.rentenix.client.WindowChrome;

@Mixin(Window.class)
public abstract class FramelessWindowMixin {

    // A window the game creates itself has no system decorations where the RenteNix chrome frames it.
    @Inject(method = "createGlfwWindow", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J", remap = false))
    private static void rentenix$frameless(int width, int height, String title, long monitor, GpuBackend backend,
            CallbackInfoReturnable<Long> callback) {
        // GLFW applies window hints to the next window it creates, so setting the hint here
        // reaches this window; on other platforms the hints are left untouched.
        if (WindowChrome.framelessPlatform(Window.getPlatform()))
            GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
    }
}
