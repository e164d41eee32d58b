// Stand-in for Minecraft 26.2's Screenshot: only the members RenteNix calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {}

    /** Hands a copy of the target's current frame to the callback, which then owns it. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(target.copyFrame());
    }
}
