// Stand-in for Minecraft 26.2's GpuSampler: how a texture is sampled.
package com.mojang.blaze3d.textures;

public record GpuSampler(boolean clampToEdge, FilterMode filter) {}
