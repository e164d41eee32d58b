/*
 * Mixin accessor that returns the SoundManager field named soundEngine through
 * rentenix$soundEngine.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerEngineAccess {

    @Accessor("soundEngine")
    SoundEngine rentenix$soundEngine();
}
