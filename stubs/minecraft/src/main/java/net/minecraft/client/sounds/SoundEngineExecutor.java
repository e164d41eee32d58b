// Stand-in for Minecraft 26.2's SoundEngineExecutor: only the members RenteNix calls. The sound
// thread, running the tasks queued for it until it is shut down.
package net.minecraft.client.sounds;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SoundEngineExecutor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean shutdown;

    public SoundEngineExecutor() {
        thread = new Thread(this::run, "Sound engine");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (!shutdown) {
            try {
                tasks.take().run();
            } catch (InterruptedException stopping) {
                // Checked again by the loop.
            }
        }
    }

    public void execute(Runnable task) { tasks.add(task); }

    public void shutDown() {
        shutdown = true;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
