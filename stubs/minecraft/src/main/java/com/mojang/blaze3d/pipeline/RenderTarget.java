// Stand-in for Minecraft 26.2's RenderTarget: the frame a renderer draws into, kept as an image.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.NativeImage;

public class RenderTarget {
    private NativeImage frame;

    public RenderTarget(int width, int height) {
        frame = new NativeImage(width, height, true);
    }

    public synchronized NativeImage copyFrame() {
        NativeImage copy = new NativeImage(frame.getWidth(), frame.getHeight(), false);
        frame.resizeSubRectTo(0, 0, frame.getWidth(), frame.getHeight(), copy);
        return copy;
    }
}
