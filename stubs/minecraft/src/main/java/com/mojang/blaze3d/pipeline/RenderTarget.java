// Stand-in for Minecraft 26.2's RenderTarget: the frame a renderer draws into, kept as an AWT image
// and shown by uploading it to a GL texture that is blitted onto the window.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.lwjgl.opengl.GL33C;

public class RenderTarget {
    private BufferedImage frame;
    private int texture;
    private int framebuffer;

    public RenderTarget(int width, int height) {
        frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
    }

    /** A canvas over the frame, resized to width x height and cleared to black. */
    public synchronized Graphics2D begin(int width, int height) {
        if (frame.getWidth() != width || frame.getHeight() != height)
            frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D canvas = frame.createGraphics();
        canvas.setColor(Color.BLACK);
        canvas.fillRect(0, 0, width, height);
        return canvas;
    }

    /** Uploads the frame and copies it, rows flipped, onto the window's default framebuffer. */
    public synchronized void blitToScreen() {
        int width = frame.getWidth(), height = frame.getHeight();
        if (texture == 0) {
            texture = GL33C.glGenTextures();
            framebuffer = GL33C.glGenFramebuffers();
        }
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGB8, width, height, 0, GL33C.GL_BGRA,
                GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, ((DataBufferInt) frame.getRaster().getDataBuffer()).getData());
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, framebuffer);
        GL33C.glFramebufferTexture2D(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, texture, 0);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, 0);
        GL33C.glViewport(0, 0, width, height);
        GL33C.glBlitFramebuffer(0, 0, width, height, 0, height, width, 0, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
    }

    public synchronized void destroyBuffers() {
        if (texture == 0) return;
        GL33C.glDeleteFramebuffers(framebuffer);
        GL33C.glDeleteTextures(texture);
        texture = framebuffer = 0;
    }

    public synchronized NativeImage copyFrame() {
        return NativeImage.of(frame);
    }
}
