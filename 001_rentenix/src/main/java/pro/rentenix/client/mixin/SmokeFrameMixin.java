package pro.rentenix.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.SmokeAudit;

@Mixin(Minecraft.class)
public abstract class SmokeFrameMixin {

    // Each rendered frame, once drawn into the main target, may be captured by the smoke audit.
    @Inject(method = "runTick", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;blitToScreen()V", shift = At.Shift.AFTER))
    private void rentenix$afterRender(boolean render, CallbackInfo callback) {
        SmokeAudit.afterRender();
    }
}
