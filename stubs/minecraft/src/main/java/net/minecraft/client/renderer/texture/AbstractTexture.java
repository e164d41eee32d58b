// Stand-in for Minecraft 26.2's AbstractTexture: only the members RenteNix calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    public GpuTextureView getTextureView() { return textureView; }

    public GpuSampler getSampler() { return sampler; }

    @Override
    public void close() {
        // Only drops the view; Minecraft's closes the texture and its view.
        textureView = null;
    }
}
