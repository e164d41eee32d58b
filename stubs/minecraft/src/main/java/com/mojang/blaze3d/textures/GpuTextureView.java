// Stand-in for Minecraft 26.2's GpuTextureView: the view of a texture that drawing samples.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {}
