/*
 * Links the host render thread, its window and the engine generation now running, guarding all
 * state with the class lock. attach binds one window and thread; beginEngine opens a new
 * generation after checking the previous cleanup finished; endEngine runs the engine's registered
 * shutdown hooks; detach clears it all. Public methods take an expected generation and act only
 * when it matches the current one, so calls left over from a finished run are ignored or rejected.
 * Methods that touch the window or graphics also require the owning thread.
 */
package pro.rentenix.runtime.host;

import java.util.ArrayList;
import java.util.List;

/** Window and lifecycle state shared between the host and the current engine generation. */
public final class HostBridge {
    /**
     * The thread that called attach; requireOwner compares the caller against it.
     */
    private static Thread owner;
    private static long window;
    /**
     * Starts at 0 and is only incremented, detach included, so the first run is generation 1 and
     * numbers never repeat within the process.
     */
    private static long generation;
    private static boolean transition;
    private static boolean ready;
    private static boolean cleanupFailed;
    private static Runnable capture;
    private static int[] windowedBounds;
    private static final List<Thread> shutdownHooks = new ArrayList<>();

    private HostBridge() {
    }

    static synchronized void attach(long handle, Runnable snapshot) {
        // A zero handle or an already attached window is refused, so only one attach can hold
        // until detach.
        if (handle == 0 || window != 0) {
            throw new IllegalStateException("Game host window ownership conflict");
        }
        owner = Thread.currentThread();
        window = handle;
        capture = snapshot;
    }

    static synchronized long beginEngine() {
        requireOwner();
        if (cleanupFailed || !shutdownHooks.isEmpty()
                || RealmGraphicsCallbacks.hasTracked()) {
            throw new IllegalStateException("Previous engine cleanup is incomplete");
        }
        transition = false;
        ready = false;
        return ++generation;
    }

    public static synchronized long generation() {
        // Reports 0 while no window is attached, even though the counter keeps its last value.
        return window == 0 ? 0 : generation;
    }

    public static synchronized boolean active(long expected) {
        // The expected > 0 test stops the 0 returned before attach from ever matching.
        return window != 0 && expected > 0 && expected == generation;
    }

    /**
     * A stale generation gets 0 rather than an exception, but the current generation called from
     * another thread throws.
     */
    public static synchronized long borrowedWindow(long expected) {
        if (!active(expected)) {
            return 0;
        }
        requireOwner();
        return window;
    }

    public static synchronized boolean transitionRequested(long expected) {
        return active(expected) && transition;
    }

    public static synchronized void engineReady(long expected) {
        if (active(expected)) {
            requireOwner();
            ready = true;
        }
    }

    public static synchronized boolean isEngineReady(long expected) {
        return active(expected) && ready;
    }

    public static synchronized void registerGraphicsCallback(long expected, long pointer, int kind) {
        if (!active(expected)) {
            throw new IllegalStateException("Inactive engine graphics allocation");
        }
        requireOwner();
        RealmGraphicsCallbacks.register(expected, pointer, kind);
    }

    public static synchronized void rememberWindowBounds(
            long expected, int x, int y, int width, int height) {
        if (!active(expected)) {
            return;
        }
        requireOwner();
        // x and y may be any value; width and height must lie within 1 to 32,768.
        if (width < 1 || height < 1 || width > 32_768 || height > 32_768) {
            throw new IllegalArgumentException("Invalid window restore bounds");
        }
        windowedBounds = new int[] { x, y, width, height };
    }

    /**
     * Bounds persist across generations until detach, and each caller gets a copy, so the stored
     * array cannot be changed from outside.
     */
    public static synchronized int[] windowedBounds(long expected) {
        return active(expected) && windowedBounds != null ? windowedBounds.clone() : null;
    }

    public static synchronized boolean requestTransition(long expected) {
        if (!active(expected)) {
            return false;
        }
        requireOwner();
        // The capture callback runs only on the first request of a generation; repeats return true
        // without running it again.
        if (!transition) {
            capture.run();
            transition = true;
        }
        return true;
    }

    public static synchronized void addShutdownHook(long expected, Thread hook) {
        if (!active(expected)) {
            throw new IllegalStateException("Inactive engine shutdown hook");
        }
        // A hook must be unstarted and not already registered, and at most 32 are kept; they are
        // run by endEngine, not registered with the JVM.
        if (hook == null || hook.getState() != Thread.State.NEW
                || shutdownHooks.contains(hook)) {
            throw new IllegalArgumentException("Invalid shutdown hook");
        }
        if (shutdownHooks.size() >= 32) {
            throw new IllegalStateException("Too many engine shutdown hooks");
        }
        shutdownHooks.add(hook);
    }

    public static void exit(long expected, int status) {
        if (!active(expected)) {
            throw new IllegalStateException("Inactive engine exit");
        }
        // Throws EngineExit instead of ending the process; it only reads state through active, so
        // it takes no lock itself.
        throw new EngineExit(status);
    }

    static void endEngine() {
        List<Thread> hooks;
        synchronized (HostBridge.class) {
            requireOwner();
            // Hooks are copied under the lock but run outside it, so a hook that calls back into a
            // synchronized method does not block against the joining thread.
            hooks = new ArrayList<>(shutdownHooks);
            shutdownHooks.clear();
        }
        // All hooks share one 5-second deadline and run one after another: if the first takes 4
        // seconds, the second gets about 1. A hook still alive or an interrupted join sets
        // cleanupFailed, which makes the next beginEngine throw, and the remaining hooks are never
        // started.
        long deadline = System.nanoTime() + 5_000_000_000L;
        for (Thread hook : hooks) {
            hook.start();
            try {
                // Math.max keeps the wait at least 1 ms, because join(0) would wait forever.
                hook.join(Math.max(1, (deadline - System.nanoTime()) / 1_000_000L));
            } catch (InterruptedException interrupted) {
                synchronized (HostBridge.class) {
                    cleanupFailed = true;
                }
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Engine cleanup interrupted", interrupted);
            }
            if (hook.isAlive()) {
                synchronized (HostBridge.class) {
                    cleanupFailed = true;
                }
                hook.interrupt();
                throw new IllegalStateException("Engine shutdown hook did not finish");
            }
        }
    }

    static synchronized void detach() {
        requireOwner();
        window = 0;
        owner = null;
        capture = null;
        transition = false;
        ready = false;
        cleanupFailed = false;
        windowedBounds = null;
        shutdownHooks.clear();
    }

    /**
     * Callers must hold the class lock; it is only called from synchronized code.
     */
    private static void requireOwner() {
        if (window == 0 || Thread.currentThread() != owner) {
            throw new IllegalStateException("Game host render thread required");
        }
    }

    /** Thrown by exit instead of terminating the host process. */
    public static final class EngineExit extends RuntimeException {
        public final int status;

        private EngineExit(int status) {
            super("Minecraft engine exited with status " + status);
            this.status = status;
        }
    }
}
