// Stand-in for Minecraft 26.2's GameRenderer: only the members RenteNix calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Window window) {
        mainRenderTarget = new RenderTarget(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()));
    }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
