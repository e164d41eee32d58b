package pro.rentenix.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SkinTextureDownloader.class)
public interface SkinTextureInvoker {

    /**
     * Runs the game's legacy-skin normaliser. The body runs only if the invoker was not applied.
     */
    @Invoker("processLegacySkin")
    static NativeImage rentenix$normalize(NativeImage image, String name) {
        throw new AssertionError();
    }
}
