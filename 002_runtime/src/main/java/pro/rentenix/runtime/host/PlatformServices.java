package pro.rentenix.runtime.host;

/**
 * Checks once per process that JNA is loaded by the host class loader and can use native memory.
 * initialized is set only on success, so a failed attempt is retried on the next call.
 */
public final class PlatformServices {
    // Keeps the cleaner anchor and its registration reachable for the host lifetime.
    private static final Object CLEANER_ANCHOR = new Object();
    private static Object anchorCleanable;
    private static boolean initialized;

    private PlatformServices() {}

    public static synchronized void initialize() throws ReflectiveOperationException {
        if (initialized) return;
        // Load JNA through the host class loader, also installed as the thread context loader
        // while JNA initializes.
        var host = PlatformServices.class.getClassLoader();
        var thread = Thread.currentThread();
        var previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(host);
            Class<?> dispatcher = Class.forName("com.sun.jna.Native", true, host);
            Class<?> memory = Class.forName("com.sun.jna.Memory", true, host);
            // Rejects a JNA copy that was resolved through a different loader.
            if (dispatcher.getClassLoader() != host || memory.getClassLoader() != host) {
                throw new IllegalStateException("JNA platform service must belong to the host");
            }
            // Loading the class proves only that metadata is available. This allocation proves
            // that JNA can actually create and release host-owned native memory.
            Object allocation = memory.getConstructor(long.class).newInstance(8L);
            try {
                // Writes a fixed 64-bit pattern and reads it back; a mismatch means native memory
                // does not round-trip.
                memory.getMethod("setLong", long.class, long.class)
                        .invoke(allocation, 0L, 0x4753_4E41_5449_5645L);
                Object actual = memory.getMethod("getLong", long.class).invoke(allocation, 0L);
                if (!Long.valueOf(0x4753_4E41_5449_5645L).equals(actual)) {
                    throw new IllegalStateException("JNA native memory verification failed");
                }
            } finally {
                // Always released, even when verification throws.
                memory.getMethod("close").invoke(allocation);
            }

            Class<?> cleaner = Class.forName("com.sun.jna.internal.Cleaner", true, host);
            Object instance = cleaner.getMethod("getCleaner").invoke(null);
            // Register an inert anchor with JNA's cleaner under the host context loader.
            anchorCleanable = cleaner.getMethod("register", Object.class, Runnable.class)
                    .invoke(instance, CLEANER_ANCHOR, (Runnable) () -> {
                    });
            if (anchorCleanable == null) {
                throw new IllegalStateException("JNA host cleaner registration failed");
            }
            initialized = true;
        } finally {
            // The caller's context loader is restored on success and on failure alike.
            thread.setContextClassLoader(previous);
        }
    }
}
