// Stand-in for Minecraft 26.2's DownloadedPackSource: the server resource packs being downloaded.
package net.minecraft.client.resources.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DownloadedPackSource implements AutoCloseable {
    private final List<Future<?>> downloads = new ArrayList<>();

    public synchronized void track(Future<?> download) { downloads.add(download); }

    /** Cancels the downloads still running. */
    @Override
    public synchronized void close() {
        downloads.forEach(download -> download.cancel(true));
        downloads.clear();
    }
}
