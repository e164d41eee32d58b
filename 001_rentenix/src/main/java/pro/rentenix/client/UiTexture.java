/*
 * A dynamic texture whose sampler is replaced with linear clamp-to-edge filtering, so scaled masks
 * blend smoothly and edges don't wrap.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

public final class UiTexture extends DynamicTexture {
	public UiTexture(Supplier<String> name, NativeImage pixels) {
		super(name, pixels);
		sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}
}
