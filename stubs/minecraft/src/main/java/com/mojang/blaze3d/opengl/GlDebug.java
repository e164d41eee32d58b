// Stand-in for Minecraft 26.2's GlDebug: only the members RenteNix calls. It routes the driver's
// debug messages to the log through KHR_debug or, failing that, ARB_debug_output.
package com.mojang.blaze3d.opengl;

import java.util.Set;

import org.lwjgl.opengl.ARBDebugOutput;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLDebugMessageARBCallback;
import org.lwjgl.opengl.GLDebugMessageCallback;
import org.lwjgl.opengl.KHRDebug;
import org.lwjgl.system.Callback;

public final class GlDebug {
    private final Callback callback;

    private GlDebug(Callback callback) {
        this.callback = callback;
    }

    private static void log(int source, int type, int id, int severity, int length, long message, long user) {
        System.err.println("OpenGL debug message " + id + ": " + GLDebugMessageCallback.getMessage(length, message));
    }

    public static GlDebug enableDebugCallback(int verbosity, boolean synchronous, Set<String> extensions) {
        // Any verbosity above zero passes every message here; Minecraft instead filters severities
        // by verbosity through glDebugMessageControl.
        if (verbosity <= 0) return null;
        if (extensions.contains("GL_KHR_debug")) {
            GLDebugMessageCallback callback = GLDebugMessageCallback.create(GlDebug::log);
            GL11.glEnable(KHRDebug.GL_DEBUG_OUTPUT);
            if (synchronous) GL11.glEnable(KHRDebug.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            KHRDebug.glDebugMessageCallback(callback, 0L);
            return new GlDebug(callback);
        }
        if (extensions.contains("GL_ARB_debug_output")) {
            GLDebugMessageARBCallback callback = GLDebugMessageARBCallback.create(GlDebug::log);
            if (synchronous) GL11.glEnable(ARBDebugOutput.GL_DEBUG_OUTPUT_SYNCHRONOUS_ARB);
            ARBDebugOutput.glDebugMessageCallbackARB(callback, 0L);
            return new GlDebug(callback);
        }
        return null;
    }
}
