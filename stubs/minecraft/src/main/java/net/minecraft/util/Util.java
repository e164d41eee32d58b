// Stand-in for Minecraft 26.2's Util: only the members RenteNix calls.
package net.minecraft.util;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Util {
    /**
     * This is a fixed pool with no cap on its size; the game uses a ForkJoinPool whose size is
     * clamped, to 255 threads by default.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), Thread.ofPlatform().name("Worker-Main-", 1).daemon().factory());
    private static final TracingExecutor NON_CRITICAL_IO = new TracingExecutor(
            Executors.newCachedThreadPool(Thread.ofPlatform().name("Download-", 1).daemon().factory()));

    private Util() {}

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    public static TracingExecutor nonCriticalIoPool() { return NON_CRITICAL_IO; }

    public static void shutdownExecutors() {
        for (ExecutorService service : new ExecutorService[] {BACKGROUND, NON_CRITICAL_IO.service()}) {
            service.shutdown();
            try {
                if (!service.awaitTermination(3, TimeUnit.SECONDS)) service.shutdownNow();
            } catch (InterruptedException interrupted) {
                service.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** Opens uri with the system's handler for it (a browser for web links). */
        public void openUri(URI uri) {
            String[] command = switch (this) {
                case WINDOWS -> new String[] {"rundll32", "url.dll,FileProtocolHandler", uri.toString()};
                case OSX -> new String[] {"open", uri.toString()};
                default -> new String[] {"xdg-open", uri.toString()};
            };
            try {
                new ProcessBuilder(command).inheritIO().start();
            } catch (IOException failure) {
                System.err.println("Couldn't open " + uri + ": " + failure);
            }
        }
    }
}
