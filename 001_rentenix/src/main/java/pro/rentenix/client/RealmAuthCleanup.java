/*
 * Ties a key-fetch scheduled executor to the surrounding run so it can be stopped later. `capture`
 * passes the executor through untouched when `HostLink.managed()` is false. It stops it and throws
 * when the link is managed but not active, and otherwise records it in one shared `OwnedFetcher`.
 * `shutdownExisting` closes that holder for good, so any executor captured afterwards is stopped
 * at once.
 */
package pro.rentenix.client;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public final class RealmAuthCleanup {
  private static final OwnedFetcher FETCHER = new OwnedFetcher();

  private RealmAuthCleanup() {
  }

  public static ScheduledExecutorService capture(ScheduledExecutorService executor) {
    if (!HostLink.managed()) {
      return executor;
    }
    if (!HostLink.active()) {
      stop(executor);
      throw new IllegalStateException("Inactive engine key-fetcher initialization");
    }
    return FETCHER.capture(executor);
  }

  public static void shutdownExisting() {
    if (HostLink.active()) {
      FETCHER.shutdown();
    }
  }

  static final class OwnedFetcher {
    private ScheduledExecutorService executor;
    private boolean closed;

    /**
     * The same instance may be captured repeatedly; only a second, different executor is refused.
     */
    synchronized ScheduledExecutorService capture(ScheduledExecutorService value) {
      if (value == null) {
        throw new IllegalArgumentException("Missing key-fetch executor");
      }
      if (closed) {
        // After shutdown a late executor is stopped but still handed back, so the caller's
        // initialization does not fail.
        stop(value);
        return value;
      }
      if (executor != null && executor != value) {
        stop(value);
        throw new IllegalStateException("Engine key-fetcher was initialized twice");
      }
      executor = value;
      return value;
    }

    synchronized void shutdown() {
      closed = true;
      if (executor != null) {
        stop(executor);
        executor = null;
      }
    }
  }

  private static void stop(ScheduledExecutorService executor) {
    // `shutdownNow` returns queued tasks without cancelling them, so each one that is a `Future`
    // is cancelled without interrupting. Anything waiting on it then sees cancellation.
    for (Runnable pending : executor.shutdownNow()) {
      if (pending instanceof Future<?> future) {
        future.cancel(false);
      }
    }
  }
}
