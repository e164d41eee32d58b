/*
 * Wraps both debug-callback allocations in GlDebug.enableDebugCallback, the KHR form and the ARB
 * form, and registers each new callback's native address with HostLink under kind 1 or 2. Vanilla
 * still receives the same callback object. If registration throws, the freshly allocated native
 * callback is freed before the failure is rethrown. Any failure from freeing is attached as
 * suppressed, so the registration error stays the one reported.
 */
package pro.rentenix.client.mixin;

import com.mojang.blaze3d.opengl.GlDebug;

import org.lwjgl.opengl.GLDebugMessageARBCallback;
import org.lwjgl.opengl.GLDebugMessageARBCallbackI;
import org.lwjgl.opengl.GLDebugMessageCallback;
import org.lwjgl.opengl.GLDebugMessageCallbackI;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pro.rentenix.client.HostLink;

@Mixin(GlDebug.class)
public abstract class HostGraphicsMixin {

    @Redirect(method = "enableDebugCallback(IZLjava/util/Set;)Lcom/mojang/blaze3d/opengl/GlDebug;",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GLDebugMessageCallback;create(Lorg/lwjgl/opengl/GLDebugMessageCallbackI;)Lorg/lwjgl/opengl/GLDebugMessageCallback;",
                    remap = false))
    private static GLDebugMessageCallback rentenix$khr(GLDebugMessageCallbackI callback) {
        // Allocation stays outside the try: if create throws, nothing has been allocated that
        // would need freeing.
        GLDebugMessageCallback allocated = GLDebugMessageCallback.create(callback);
        try {
            HostLink.registerGraphicsCallback(allocated.address(), 1);
            return allocated;
        } catch (RuntimeException | Error failure) {
            try {
                // Freeing here keeps native memory from leaking when vanilla never gets the
                // callback.
                allocated.free();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    @Redirect(method = "enableDebugCallback(IZLjava/util/Set;)Lcom/mojang/blaze3d/opengl/GlDebug;",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GLDebugMessageARBCallback;create(Lorg/lwjgl/opengl/GLDebugMessageARBCallbackI;)Lorg/lwjgl/opengl/GLDebugMessageARBCallback;",
                    remap = false))
    private static GLDebugMessageARBCallback rentenix$arb(GLDebugMessageARBCallbackI callback) {
        // Same steps as the KHR path, registered under kind 2.
        GLDebugMessageARBCallback allocated = GLDebugMessageARBCallback.create(callback);
        try {
            HostLink.registerGraphicsCallback(allocated.address(), 2);
            return allocated;
        } catch (RuntimeException | Error failure) {
            try {
                allocated.free();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }
}
