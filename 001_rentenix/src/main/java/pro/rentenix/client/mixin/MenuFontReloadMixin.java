/*
 * Mixin into Minecraft that clears MenuFont's cached metrics each time the game reloads its fonts.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.MenuFont;

@Mixin(Minecraft.class)
public abstract class MenuFontReloadMixin {

    // Fonts reloaded with the resource packs make cached text metrics stale.
    @Inject(method = "reloadFonts", at = @At("TAIL"))
    private void rentenix$fontsReloaded(CallbackInfo callback) {
        // Runs at TAIL, once the new fonts are loaded, so the next measurements use them.
        MenuFont.invalidateMetrics();
    }
}
