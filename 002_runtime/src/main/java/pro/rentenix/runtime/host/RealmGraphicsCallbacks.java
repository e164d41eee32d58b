/*
 * Tracks native OpenGL debug-callback allocations per generation and releases them in a checked
 * order: every installed KHR or ARB debug callback must belong to the generation, then it is
 * uninstalled, removal is confirmed, tracked pointers are freed, and the generation is dropped.
 * Driver hides the GL queries and Ownership hides the tracking table, and the package-private
 * overloads accept other implementations of either. Every read or change of ALLOCATIONS holds the
 * class lock. requireUnsafeBackend refuses to run unless the Java release, the LWJGL version and
 * LWJGL's upcall registry match what this code expects.
 */
package pro.rentenix.runtime.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.Version;
import org.lwjgl.opengl.ARBDebugOutput;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRDebug;
import org.lwjgl.system.Callback;
import org.lwjgl.system.MemoryUtil;

public final class RealmGraphicsCallbacks {
    /** Callback kinds keyed by generation and native callback pointer. */
    private static final Map<Long, LinkedHashMap<Long, Integer>> ALLOCATIONS = new HashMap<>();

    private RealmGraphicsCallbacks() {}

    /**
     * A generation must be positive, the pointer non-zero and kind 1 or 2; a pointer already
     * tracked in the same generation throws, while other generations are separate maps, and
     * insertion order is kept so frees follow registration order.
     */
    static synchronized void register(long generation, long pointer, int kind) {
        if (generation <= 0L || pointer == 0L || kind != 1 && kind != 2) {
            throw new IllegalArgumentException("Invalid owned graphics callback allocation");
        }
        LinkedHashMap<Long, Integer> entries = ALLOCATIONS.computeIfAbsent(generation, ignored -> new LinkedHashMap<>());
        if (entries.putIfAbsent(pointer, kind) != null) {
            throw new IllegalStateException("Graphics callback allocation was already tracked");
        }
    }

    static synchronized boolean hasTracked() {
        return !ALLOCATIONS.isEmpty();
    }

    /**
     * Checks the backend first, then works against the GL capabilities current on the calling
     * thread.
     */
    public static Report detach(long generation) throws IOException {
        requireUnsafeBackend();
        return detach(new Tracked(generation), new OpenGlDriver());
    }

    static Report detach(long generation, Driver driver) throws IOException {
        requireUnsafeBackend();
        return detach(new Tracked(generation), driver);
    }

    static Report detach(Ownership registry, Driver driver) throws IOException {
        // The allocation set is copied so freeing entries cannot disturb this iteration.
        Set<Long> allocations = new LinkedHashSet<>(registry.allocations());
        // Only callbacks owned by this generation may be detached and freed.
        boolean khr = driver.khr();
        boolean arb = driver.arb();
        // A pointer is queried only when that mechanism is available; 0 means nothing to detach,
        // and a non-zero pointer outside this generation throws before anything is changed.
        long core = khr ? driver.khrPointer() : 0L;
        long legacy = arb ? driver.arbPointer() : 0L;
        if (core != 0L && !allocations.contains(core)
                || legacy != 0L && !allocations.contains(legacy)) {
            throw new IOException("Unknown OpenGL debug callback owner; engine transition stopped");
        }
        if (khr && core != 0L) driver.detachKhr();
        if (arb && legacy != 0L) driver.detachArb();
        // Both pointers are read again, and any still installed stops the work before freeing, so
        // native code is never freed while GL can still call it.
        if (khr && driver.khrPointer() != 0L || arb && driver.arbPointer() != 0L) {
            throw new IOException("OpenGL debug callback remained installed; engine transition stopped");
        }

        // A free that throws stops the loop, leaving the rest tracked and complete unreached.
        for (long pointer : allocations) {
            registry.free(pointer);
        }
        registry.complete();
        // The report counts the freed pointers; the second field is always 0 here.
        return new Report(allocations.size(), 0);
    }

    public record Report(int callbacks, int interfaceKeys) {}

    interface Driver {
        boolean khr();
        boolean arb();
        long khrPointer();
        long arbPointer();
        void detachKhr();
        void detachArb();
    }

    interface Ownership {
        Set<Long> allocations();
        void free(long pointer) throws IOException;
        void complete() throws IOException;
    }

    private static final class OpenGlDriver implements Driver {
        private final GLCapabilities capabilities = GL.getCapabilities();

        @Override
        public boolean khr() {
            // KHR detaching is usable with core 4.3 or the KHR extension, but only if the entry
            // point was loaded.
            return (capabilities.OpenGL43 || capabilities.GL_KHR_debug)
                    && capabilities.glDebugMessageCallback != 0L;
        }

        @Override
        public boolean arb() {
            return capabilities.GL_ARB_debug_output
                    && capabilities.glDebugMessageCallbackARB != 0L;
        }

        @Override
        public long khrPointer() {
            return GL11C.glGetPointer(GL43C.GL_DEBUG_CALLBACK_FUNCTION);
        }

        @Override
        public long arbPointer() {
            return GL11C.glGetPointer(GL43C.GL_DEBUG_CALLBACK_FUNCTION);
        }

        @Override
        public void detachKhr() {
            // A NULL callback and NULL user parameter uninstall the debug callback.
            KHRDebug.nglDebugMessageCallback(MemoryUtil.NULL, MemoryUtil.NULL);
        }

        @Override
        public void detachArb() {
            ARBDebugOutput.nglDebugMessageCallbackARB(MemoryUtil.NULL, MemoryUtil.NULL);
        }
    }

    /**
     * Requires Java feature 25 and the exact LWJGL version string, then checks reflectively,
     * without initialising the classes, that Upcalls has a static final CLOSURE_REGISTRY field of
     * interface type Upcalls$ClosureRegistry from Callback's class loader; any mismatch or
     * reflective failure becomes an IOException.
     */
    static void requireUnsafeBackend() throws IOException {
        // Accept only the pinned Java and LWJGL release and its upcall registry shape.
        boolean expectedJava = Runtime.version().feature() == 25;
        boolean expectedLwjgl = "3.4.1+2".equals(Version.getVersion());
        if (!expectedJava || !expectedLwjgl) {
            throw new IOException("Pinned Java25/LWJGL3.4.1 callback backend required");
        }
        try {
            // Resolve the backend types from the same class loader as the public Callback class.
            ClassLoader loader = Callback.class.getClassLoader();
            Class<?> upcalls = Class.forName("org.lwjgl.system.Upcalls", false, loader);
            Class<?> registry = Class.forName("org.lwjgl.system.Upcalls$ClosureRegistry", false, loader);
            Field field = upcalls.getDeclaredField("CLOSURE_REGISTRY");
            if (upcalls.getClassLoader() != loader || registry.getClassLoader() != loader
                    || !registry.isInterface() || field.getType() != registry
                    || !Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers())) {
                throw new ReflectiveOperationException("Unexpected shared callback backend");
            }
        } catch (ReflectiveOperationException | RuntimeException invalid) {
            throw new IOException("Unsupported shared callback backend; engine transition stopped", invalid);
        }
    }

    private static final class Tracked implements Ownership {
        private final long generation;

        Tracked(long generation) {
            this.generation = generation;
        }

        @Override
        public Set<Long> allocations() {
            synchronized (RealmGraphicsCallbacks.class) {
                // Returns a copy, or an empty set when the generation has nothing tracked.
                return new LinkedHashSet<>(ALLOCATIONS
                        .getOrDefault(generation, new LinkedHashMap<>()).keySet());
            }
        }

        @Override
        public void free(long pointer) throws IOException {
            synchronized (RealmGraphicsCallbacks.class) {
                Map<Long, Integer> entries = ALLOCATIONS.get(generation);
                if (entries == null || !entries.containsKey(pointer)) {
                    throw new IOException("Untracked graphics callback release");
                }
                try {
                    // The entry is removed only after Callback.free succeeds, so a failed release
                    // stays tracked.
                    Callback.free(pointer);
                } catch (RuntimeException failure) {
                    throw new IOException("Cannot release owned OpenGL callback", failure);
                }
                entries.remove(pointer);
            }
        }

        @Override
        public void complete() throws IOException {
            synchronized (RealmGraphicsCallbacks.class) {
                Map<Long, Integer> entries = ALLOCATIONS.get(generation);
                // Succeeds only when every pointer was freed or none was tracked, and then drops
                // the generation; entries that remain, such as ones registered during cleanup,
                // make it throw and stay tracked.
                if (entries == null || entries.isEmpty()) {
                    ALLOCATIONS.remove(generation);
                    return;
                }
                throw new IOException("Graphics callback tracking changed during cleanup");
            }
        }
    }
}
