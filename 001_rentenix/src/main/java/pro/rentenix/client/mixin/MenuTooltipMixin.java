/*
 * Mixin into GuiGraphicsExtractor that catches setTooltipForNextFrame at its head. For screens
 * whose class MenuTooltip.applies accepts, it hands the request to MenuTooltip.defer and cancels
 * the game's method; for other screens the game's handling runs unchanged.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.MenuTooltip;

@Mixin(GuiGraphicsExtractor.class)
public abstract class MenuTooltipMixin {

    // On host screens a widget tooltip takes the deferred RenteNix tooltip instead of the plain one.
    @Inject(method = "setTooltipForNextFrame", at = @At("HEAD"), cancellable = true)
    private void rentenix$menuTooltip(Font font, Component message, ClientTooltipPositioner positioner,
            int mouseX, int mouseY, boolean focused, CallbackInfo callback) {
        Screen screen = Minecraft.getInstance().gui.screen();
        // When no screen is open, the game's own path always runs.
        if (screen == null || !MenuTooltip.applies(screen.getClass())) return;
        // The cast goes through Object because the mixin class is not statically a
        // GuiGraphicsExtractor.
        MenuTooltip.defer((GuiGraphicsExtractor) (Object) this, message, positioner, mouseX, mouseY, focused);
        // Cancelling stops the plain tooltip from also being set, so only the deferred one is
        // drawn.
        callback.cancel();
    }
}
