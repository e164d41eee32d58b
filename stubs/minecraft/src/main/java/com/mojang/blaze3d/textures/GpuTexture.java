// Stand-in for Minecraft 26.2's GpuTexture: a texture's pixels as the GPU side holds them.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.platform.NativeImage;

public record GpuTexture(String label, NativeImage pixels) {}
