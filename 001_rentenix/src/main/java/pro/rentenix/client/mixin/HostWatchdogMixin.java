/*
 * Cancels startShutdownWatchdog when the client runs under a host, as reported by
 * HostLink.managed(), so no client shutdown watchdog starts then; outside a host vanilla starts it
 * as usual.
 */
package pro.rentenix.client.mixin;

import com.mojang.blaze3d.platform.ClientShutdownWatchdog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.HostLink;

@Mixin(ClientShutdownWatchdog.class)
public abstract class HostWatchdogMixin {

    @Inject(method = "startShutdownWatchdog", at = @At("HEAD"), cancellable = true)
    private static void rentenix$hostWatchdog(CallbackInfo callback) {
        if (HostLink.managed()) callback.cancel();
    }
}
