/*
 * Adapts Minecraft's tick loop and shutdown for running under a host, as reported by
 * HostLink.managed(). Each tick either stops the client, when the host is inactive or has
 * requested a transition, or marks the engine ready and feeds SmokeAudit. Close is skipped while
 * the client is hosted and inactive. Otherwise the RenteNix and realm cleanups run first, and
 * downloads close before the shared executors stop. Sound destruction and crash exits go through
 * helper classes. GLFW termination and stdout shutdown happen only when the client is not hosted.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Bootstrap;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.RenteNixClient;
import pro.rentenix.client.HostLink;
import pro.rentenix.client.OptionalCursor;
import pro.rentenix.client.RealmAuthCleanup;
import pro.rentenix.client.RealmDownloadCleanup;
import pro.rentenix.client.RealmNetworkCleanup;
import pro.rentenix.client.RealmSoundCleanup;
import pro.rentenix.client.SmokeAudit;

@Mixin(Minecraft.class)
public abstract class HostMinecraftMixin {

    @Inject(method = "runTick", at = @At("HEAD"), cancellable = true)
    private void rentenix$engineTick(boolean render, CallbackInfo callback) {
        // Unhosted clients tick exactly as vanilla.
        if (!HostLink.managed()) return;
        // Stopping and cancelling skips the rest of this tick once the host has withdrawn or asked
        // for a transition.
        if (!HostLink.active() || HostLink.transitionRequested()) {
            ((Minecraft) (Object) this).stop();
            callback.cancel();
            return;
        }
        // Called on every managed, active tick, not just the first.
        HostLink.engineReady();
        SmokeAudit.worldTick((Minecraft) (Object) this);
    }

    @Inject(method = "close", at = @At("HEAD"), cancellable = true)
    private void rentenix$close(CallbackInfo callback) {
        // Ignored when hosted and inactive. Otherwise RenteNix and realm auth and network cleanup
        // run before vanilla closing.
        if (HostLink.managed() && !HostLink.active()) {
            callback.cancel();
            return;
        }
        // The instance may be null; the realm auth and network cleanups run either way.
        if (RenteNixClient.INSTANCE != null) RenteNixClient.INSTANCE.shutdown();
        RealmAuthCleanup.shutdownExisting();
        RealmNetworkCleanup.shutdownExisting();
    }

    // Closes pending downloads just before the shared executors are shut down.
    @Inject(method = "close()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;shutdownExecutors()V"))
    private void rentenix$finalDownloads(CallbackInfo callback) {
        RealmDownloadCleanup.close((Minecraft) (Object) this);
    }

    // Releases the hosted cursors once the client has finished closing.
    @Inject(method = "close()V", at = @At("TAIL"))
    private void rentenix$finalCursors(CallbackInfo callback) {
        // Runs after vanilla close has finished, with the window handle that may belong to the
        // host.
        OptionalCursor.closeHosted(((Minecraft) (Object) this).getWindow().handle());
    }

    @Redirect(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwTerminate()V"))
    private void rentenix$keepGlfw() {
        // When hosted, GLFW stays initialised instead of being terminated along with the client.
        if (!HostLink.managed()) GLFW.glfwTerminate();
    }

    // Sound shutdown is delegated to RealmSoundCleanup.
    @Redirect(method = "close()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;destroy()V"))
    private void rentenix$finalSound(SoundManager manager) {
        RealmSoundCleanup.destroy(manager);
    }

    @Redirect(method = {"crash", "emergencySaveAndCrash"},
            at = @At(value = "INVOKE", target = "Ljava/lang/System;exit(I)V"))
    private static void rentenix$engineExit(int status) {
        // Crash paths hand the exit status to HostLink instead of calling System.exit.
        HostLink.exit(status);
    }

    @Redirect(method = "saveReport(Ljava/io/File;Lnet/minecraft/CrashReport;I)I",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/Bootstrap;shutdownStdout()V"))
    private static void rentenix$keepStdout() {
        // Stdout is left open when hosted.
        if (!HostLink.managed()) Bootstrap.shutdownStdout();
    }
}
