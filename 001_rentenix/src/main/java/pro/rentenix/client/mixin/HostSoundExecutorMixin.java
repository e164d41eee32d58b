/*
 * Replaces the plain Thread.join in SoundEngineExecutor.shutDown with RealmSoundCleanup.await.
 * That method receives the sound thread, decides how shutdown waits for it, and may throw
 * InterruptedException as join does.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pro.rentenix.client.RealmSoundCleanup;

@Mixin(SoundEngineExecutor.class)
public abstract class HostSoundExecutorMixin {

    @Redirect(method = "shutDown()V",
            at = @At(value = "INVOKE", target = "Ljava/lang/Thread;join()V", remap = false))
    private void rentenix$finalJoin(Thread thread) throws InterruptedException {
        RealmSoundCleanup.await(thread);
    }
}
