/*
 * Replaces title screens, and pause screens that show the pause menu, with a RenteNixScreen. The
 * swap happens first on the setScreen argument at entry, then again by checking the screen
 * actually selected at exit. When no swap is needed, the final screen is reported to MenuScale.
 * SmokeAudit is ticked on each Gui tick.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.RenteNixScreen;
import pro.rentenix.client.MenuScale;
import pro.rentenix.client.SmokeAudit;

@Mixin(Gui.class)
public abstract class GuiMixin {

    // Swap the title-screen instance at the moment Minecraft selects it.
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen rentenix$menu(Screen screen) {
        // The flag marks pause use: false for the title replacement, true for the pause one.
        if (screen instanceof TitleScreen) return new RenteNixScreen(false);
        // Pause screens that do not show the pause menu pass through unchanged.
        if (screen instanceof PauseScreen pause && pause.showsPauseMenu())
            return new RenteNixScreen(true);
        return screen;
    }

    @Inject(method = "setScreen", at = @At("TAIL"))
    private void rentenix$scaleAndFallback(Screen requested, CallbackInfo ci) {
        Gui self = (Gui) (Object) this;
        Screen screen = self.screen();
        // If a title or pause screen still ended up selected, replace it with
        // the RenteNix layer.
        if (screen instanceof TitleScreen) {
            // The nested setScreen runs this tail hook again, so returning here leaves the
            // MenuScale report to that inner call.
            self.setScreen(new RenteNixScreen(false));
            return;
        }
        if (screen instanceof PauseScreen pause && pause.showsPauseMenu()) {
            self.setScreen(new RenteNixScreen(true));
            return;
        }
        MenuScale.screenChanged(screen);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void rentenix$smoke(CallbackInfo ci) {
        SmokeAudit.tick();
    }
}
