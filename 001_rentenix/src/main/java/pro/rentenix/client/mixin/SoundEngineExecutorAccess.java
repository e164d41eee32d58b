/*
 * Mixin accessor that returns the SoundEngine field named executor through rentenix$soundExecutor.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineExecutorAccess {

    @Accessor("executor")
    SoundEngineExecutor rentenix$soundExecutor();
}
