/*
 * Opens a GLFW window with an OpenGL 3.3 core context and draws a loading screen into it: a
 * full-window quad whose fragment shader shows either a captured copy of the last frame or a
 * gradient, dimmed, with a rounded card and a moving progress bar. The window belongs to the
 * thread that constructed it, and requireOwner rejects calls from other threads or after close.
 * capture fills the snapshot texture that drawLoading then samples, and resetGraphicsState leaves
 * neutral GL bindings after setup and after each drawn frame. close and a failing constructor both
 * go through dispose, which frees GL objects, destroys the window, frees error callbacks and
 * terminates GLFW.
 */
package pro.rentenix.runtime.host;

import java.nio.IntBuffer;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

public final class PersistentWindow implements AutoCloseable {
    /**
     * Thread that ran the constructor; requireOwner compares against it, directly or through
     * ensureCurrent.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Time origin for the shader's elapsed uniform, converted to seconds in drawLoading.
     */
    private final long started = System.nanoTime();
    private GLFWErrorCallback errors;
    private long handle;
    private GLCapabilities capabilities;
    /**
     * GL object names stay 0 until created, which lets dispose skip objects a failed constructor
     * never made.
     */
    private int shader;
    private int vao;
    private int vertices;
    private int snapshot;
    /**
     * Last framebuffer size read by capture, stored even when that capture is then skipped.
     */
    private int imageWidth;
    private int imageHeight;
    private boolean closed;
    /**
     * Set only after HostBridge.attach returns, so dispose detaches only a registration that
     * succeeded.
     */
    private boolean attached;

    public PersistentWindow(int width, int height) {
        // The callback is installed before glfwInit so init errors reach stderr; on failure it is
        // removed and freed here because dispose is not reached from this point.
        errors = GLFWErrorCallback.createPrint(System.err);
        GLFW.glfwSetErrorCallback(errors);
        if (!GLFW.glfwInit()) {
            GLFW.glfwSetErrorCallback(null);
            errors.free();
            errors = null;
            throw new IllegalStateException("Cannot initialize RenteNix window");
        }
        try {
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_NATIVE_CONTEXT_API);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
            // Decorations are on only for the Wayland platform; on every other platform the window
            // is undecorated.
            GLFW.glfwWindowHint(
                    GLFW.GLFW_DECORATED,
                    GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_WAYLAND ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
            // Each dimension is raised to at least 800x600, e.g. a 640x480 request gives 800x600
            // and 1920x400 gives 1920x600; the size limits set next keep resizing above the same
            // minimum.
            handle = GLFW.glfwCreateWindow(Math.max(800, width), Math.max(600, height), "RenteNix", 0L, 0L);
            if (handle == 0L) {
                throw new IllegalStateException("Cannot create RenteNix window");
            }
            GLFW.glfwSetWindowSizeLimits(handle, 800, 600, GLFW.GLFW_DONT_CARE, GLFW.GLFW_DONT_CARE);
            GLFW.glfwMakeContextCurrent(handle);
            // Capabilities need a current context and are kept so ensureCurrent can reinstall them
            // on this thread later.
            capabilities = GL.createCapabilities();
            GLFW.glfwSwapInterval(1);
            if (!capabilities.OpenGL33) {
                throw new IllegalStateException("Minecraft 26.2 requires OpenGL 3.3");
            }
            // Maps clip-space corners to texture coordinates, e.g. (-1,-1) to uv (0,0) and (1,1)
            // to uv (1,1).
            var vertex = """
                    #version 150
                    in vec2 position;
                    out vec2 uv;
                    void main(){uv=position*.5+.5;gl_Position=vec4(position,0.,1.);}
                    """;
            // The background is darkened 30% toward a dark tone; the card is a rounded box of
            // half-size 150x48 pixels with radius 14, centred on the framebuffer and antialiased
            // over about 1.4 pixels; inside it a 224x6 bar carries a 48-pixel accent whose centre
            // moves between -88 and +88, e.g. at elapsed 0 progress is 0.5 and the accent is
            // centred.
            var fragment = """
                    #version 150
                    uniform sampler2D previous;
                    uniform vec2 size;
                    uniform float elapsed;
                    uniform int hasImage;
                    in vec2 uv;
                    out vec4 color;
                    void main(){
                        vec3 background=hasImage==1?texture(previous,uv).rgb:mix(vec3(.66,.8,.92),vec3(.4,.63,.9),uv.y);
                        background=mix(background,vec3(.08,.13,.16),.3);
                        vec2 p=gl_FragCoord.xy-size*.5;
                        vec2 q=abs(p)-vec2(150.,48.)+14.;
                        float sdf=length(max(q,0.))+min(max(q.x,q.y),0.)-14.;
                        float card=1.-smoothstep(-.7,.7,sdf);
                        vec3 result=mix(background,vec3(.99),card);
                        if(abs(p.y)<3. && abs(p.x)<112.){
                            float progress=(sin(elapsed*2.)+1.)*.5;
                            vec3 accent=abs(p.x-(progress*176.-88.))<24.?vec3(.06,.5,.59):vec3(.91,.94,.95);
                            result=mix(result,accent,card);
                        }
                        color=vec4(result,1.);
                    }
                    """;
            int vs = compile(GL33.GL_VERTEX_SHADER, vertex);
            int fs = compile(GL33.GL_FRAGMENT_SHADER, fragment);
            shader = GL33.glCreateProgram();
            GL33.glAttachShader(shader, vs);
            GL33.glAttachShader(shader, fs);
            // Attribute and output locations take effect only at link time, so they are bound
            // before glLinkProgram; location 0 matches the vertex attribute pointer set below.
            GL33.glBindAttribLocation(shader, 0, "position");
            GL33.glBindFragDataLocation(shader, 0, "color");
            GL33.glLinkProgram(shader);
            // Deleting attached shaders only marks them; they are released with the program, which
            // dispose deletes even if linking fails.
            GL33.glDeleteShader(vs);
            GL33.glDeleteShader(fs);
            if (GL33.glGetProgrami(shader, GL33.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException("RenteNix transition shader link failed: "
                        + GL33.glGetProgramInfoLog(shader));
            }
            vao = GL33.glGenVertexArrays();
            vertices = GL33.glGenBuffers();
            GL33.glBindVertexArray(vao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertices);
            // Four corners in triangle-strip order form two triangles covering the whole viewport.
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, new float[]{
                    -1, -1, 1, -1, -1, 1, 1, 1
            }, GL33.GL_STATIC_DRAW);
            GL33.glEnableVertexAttribArray(0);
            GL33.glVertexAttribPointer(0, 2, GL33.GL_FLOAT, false, 0, 0L);
            resetGraphicsState();
            // capture is registered with HostBridge only after all GL objects exist, since capture
            // uses them.
            HostBridge.attach(handle, this::capture);
            attached = true;
            // The first frame is drawn at once; with no snapshot yet it shows the gradient.
            drawLoading();
        } catch (RuntimeException | Error failure) {
            // Releases whatever was created so far, including terminating GLFW, before rethrowing
            // the original failure.
            dispose(false);
            throw failure;
        }
    }

    /**
     * Removes and frees this window's GLFW error callback; errors becomes null, so dispose will
     * not free it again and frees whatever callback is installed at that point instead.
     */
    public void yieldToEngine() {
        requireOwner();
        if (errors != null) {
            GLFW.glfwSetErrorCallback(null);
            errors.free();
            errors = null;
        }
    }

    public long handle() {
        return handle;
    }

    /**
     * Reports the window size in screen coordinates, not framebuffer pixels, and whether the
     * window currently sits on a monitor as full screen.
     */
    public EnginePlan resumePlan(EnginePlan plan) {
        requireOwner();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            GLFW.glfwGetWindowSize(handle, width, height);
            return plan.withWindowSize(
                    width.get(0), height.get(0), GLFW.glfwGetWindowMonitor(handle) != 0L);
        }
    }

    public boolean shouldClose() {
        requireOwner();
        return closed || GLFW.glfwWindowShouldClose(handle);
    }

    /**
     * Copies the default back buffer into the snapshot texture; a zero-sized framebuffer or one
     * above 24,000,000 pixels is skipped and keeps any earlier snapshot, e.g. 3840x2160
     * (8,294,400) is copied but 8000x4000 (32,000,000) is not.
     */
    public void capture() {
        ensureCurrent();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(handle, width, height);
            imageWidth = width.get(0);
            imageHeight = height.get(0);
            // The long cast keeps the pixel product from overflowing int.
            if (imageWidth < 1 || imageHeight < 1 || (long) imageWidth * imageHeight > 24_000_000L) {
                return;
            }
            // The texture is created once and reused; glCopyTexImage2D reallocates its storage at
            // each new size.
            if (snapshot == 0) snapshot = GL33.glGenTextures();
            // The caller's read framebuffer, read buffer and texture binding are saved here and
            // restored after the copy, leaving the caller's state unchanged.
            int oldFramebuffer = GL33.glGetInteger(GL33.GL_READ_FRAMEBUFFER_BINDING);
            int oldReadBuffer = GL33.glGetInteger(GL33.GL_READ_BUFFER);
            int oldTexture = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D);
            GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, 0);
            GL33.glReadBuffer(GL33.GL_BACK);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, snapshot);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
            GL33.glCopyTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, 0, 0, imageWidth, imageHeight, 0);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, oldTexture);
            GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, oldFramebuffer);
            GL33.glReadBuffer(oldReadBuffer);
        }
    }

    /**
     * Events are polled before drawing so the window keeps responding; a zero-sized framebuffer
     * returns without drawing, swapping or resetting state.
     */
    public void drawLoading() {
        ensureCurrent();
        GLFW.glfwPollEvents();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(handle, width, height);
            if (width.get(0) < 1 || height.get(0) < 1) return;
            // Every state the quad depends on is set explicitly, since other code may have changed
            // it since the last frame.
            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
            GL33.glViewport(0, 0, width.get(0), height.get(0));
            GL33.glDisable(GL33.GL_SCISSOR_TEST);
            GL33.glDisable(GL33.GL_DEPTH_TEST);
            GL33.glDisable(GL33.GL_BLEND);
            GL33.glDisable(GL33.GL_CULL_FACE);
            GL33.glDisable(GL33.GL_STENCIL_TEST);
            GL33.glDisable(GL33.GL_RASTERIZER_DISCARD);
            GL33.glColorMask(true, true, true, true);
            GL33.glDepthMask(true);
            GL33.glPolygonMode(GL33.GL_FRONT_AND_BACK, GL33.GL_FILL);
            GL33.glUseProgram(shader);
            GL33.glUniform2f(GL33.glGetUniformLocation(shader, "size"), width.get(0), height.get(0));
            GL33.glUniform1f(GL33.glGetUniformLocation(shader, "elapsed"),
                    (System.nanoTime() - started) / 1_000_000_000f);
            // hasImage turns 1 once any capture has created the texture; the sampler reads texture
            // unit 0.
            GL33.glUniform1i(GL33.glGetUniformLocation(shader, "hasImage"), snapshot == 0 ? 0 : 1);
            GL33.glUniform1i(GL33.glGetUniformLocation(shader, "previous"), 0);
            GL33.glActiveTexture(GL33.GL_TEXTURE0);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, snapshot);
            GL33.glBindVertexArray(vao);
            GL33.glDrawArrays(GL33.GL_TRIANGLE_STRIP, 0, 4);
            GLFW.glfwSwapBuffers(handle);
            // Bindings are cleared after the swap so later GL users start from neutral state.
            resetGraphicsState();
        }
    }

    /**
     * Makes this window's context current and reinstalls its LWJGL capabilities, in case another
     * context was made current in between.
     */
    public void ensureCurrent() {
        requireOwner();
        GLFW.glfwMakeContextCurrent(handle);
        GL.setCapabilities(capabilities);
    }

    /**
     * Performs no owner check; it needs this window's context current on the calling thread.
     */
    public void resetGraphicsState() {
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
        GL33.glUseProgram(0);
        GL33.glBindVertexArray(0);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, 0);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0);
        GL33.glDisable(GL33.GL_SCISSOR_TEST);
        GL33.glDisable(GL33.GL_BLEND);
        GL33.glDisable(GL33.GL_DEPTH_TEST);
        GL33.glDisable(GL33.GL_CULL_FACE);
        GL33.glDisable(GL33.GL_STENCIL_TEST);
        GL33.glDisable(GL33.GL_RASTERIZER_DISCARD);
        GL33.glColorMask(true, true, true, true);
        GL33.glDepthMask(true);
        GL33.glPolygonMode(GL33.GL_FRONT_AND_BACK, GL33.GL_FILL);
    }

    private void requireOwner() {
        if (Thread.currentThread() != owner || closed) {
            throw new IllegalStateException("Persistent window render thread required");
        }
    }

    private static int compile(int kind, String source) {
        int result = GL33.glCreateShader(kind);
        GL33.glShaderSource(result, source);
        GL33.glCompileShader(result);
        if (GL33.glGetShaderi(result, GL33.GL_COMPILE_STATUS) == 0) {
            String error = GL33.glGetShaderInfoLog(result);
            GL33.glDeleteShader(result);
            throw new IllegalStateException("RenteNix transition shader failed: " + error);
        }
        return result;
    }

    @Override
    public void close() {
        // A repeated close returns at once, before the owner check, so it does not throw on any
        // thread.
        if (closed) {
            return;
        }
        requireOwner();
        dispose(true);
    }

    private void dispose(boolean detach) {
        // GL deletes need the context, so they run only when both the window and capabilities
        // exist; the HostBridge detach comes first.
        if (handle != 0L && capabilities != null) {
            GLFW.glfwMakeContextCurrent(handle);
            GL.setCapabilities(capabilities);
            if (attached) {
                HostBridge.detach();
                attached = false;
            }
            if (shader != 0) GL33.glDeleteProgram(shader);
            if (vertices != 0) GL33.glDeleteBuffers(vertices);
            if (vao != 0) GL33.glDeleteVertexArrays(vao);
            if (snapshot != 0) GL33.glDeleteTextures(snapshot);
        }
        if (handle != 0L) {
            // Frees LWJGL callbacks set on this window before it is destroyed.
            Callbacks.glfwFreeCallbacks(handle);
            GLFW.glfwDestroyWindow(handle);
        }
        // Whatever error callback is installed is freed here unless it is this window's own, which
        // the next block frees, so no callback is freed twice.
        GLFWErrorCallback current = GLFW.glfwSetErrorCallback(null);
        if (current != null && (errors == null || current.address() != errors.address())) {
            current.free();
        }
        if (errors != null) {
            errors.free();
            errors = null;
        }
        // After terminating GLFW the capabilities are cleared so LWJGL holds none for the
        // destroyed context.
        GLFW.glfwTerminate();
        GL.setCapabilities(null);
        closed = true;
    }
}
