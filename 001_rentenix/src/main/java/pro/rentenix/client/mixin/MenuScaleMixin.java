/*
 * Mixin into Minecraft that sends resizeGui's call to Window.calculateScale through MenuScale.
 */
package pro.rentenix.client.mixin;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pro.rentenix.client.MenuScale;

@Mixin(Minecraft.class)
public abstract class MenuScaleMixin {

    // While host UI is up the menu scale preference replaces the game's GUI scale.
    @Redirect(method = "resizeGui", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/Window;calculateScale(IZ)I"))
    private int rentenix$menuScale(Window window, int preferred, boolean unicode) {
        // When inactive, the original call runs with its own arguments; when active, desired() is
        // used as is and the preferred scale and unicode flag are ignored.
        return MenuScale.active ? MenuScale.desired() : window.calculateScale(preferred, unicode);
    }
}
