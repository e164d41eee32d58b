// Stand-in for Minecraft 26.2's RenderSystem: only the members RenteNix calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static SamplerCache getSamplerCache() { return SAMPLERS; }
}
