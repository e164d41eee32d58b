package pro.rentenix.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderPipelines.class)
public interface RenderPipelineRegistry {

    /**
     * Adds a pipeline to the game's registry. The body runs only if the invoker was not applied.
     */
    @Invoker("register")
    static RenderPipeline rentenix$register(RenderPipeline pipeline) {
        throw new AssertionError();
    }
}
