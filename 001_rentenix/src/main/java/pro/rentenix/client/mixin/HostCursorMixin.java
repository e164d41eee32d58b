/*
 * Routes the GLFW standard-cursor call inside CursorType.createStandardCursor through
 * OptionalCursor.createStandard. That method gets the same shape code and supplies the cursor
 * handle vanilla would otherwise get straight from GLFW.
 */
package pro.rentenix.client.mixin;

import com.mojang.blaze3d.platform.cursor.CursorType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pro.rentenix.client.OptionalCursor;

@Mixin(CursorType.class)
public abstract class HostCursorMixin {

    @Redirect(method = "createStandardCursor(ILjava/lang/String;Lcom/mojang/blaze3d/platform/cursor/CursorType;)Lcom/mojang/blaze3d/platform/cursor/CursorType;",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwCreateStandardCursor(I)J"))
    private static long rentenix$optionalCursor(int shape) {
        return OptionalCursor.createStandard(shape);
    }
}
