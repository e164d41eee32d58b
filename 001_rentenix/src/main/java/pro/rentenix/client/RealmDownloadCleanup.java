/*
 * Shuts down a server-pack producer and then the download executor, all within one deadline of at
 * most five seconds. `close` works only when `HostLink.active()` is true and wraps checked close
 * failures in `IllegalStateException`. `finish` closes the producer and always runs
 * `shutdownUntil` afterwards. A producer failure stays the thrown exception and any executor
 * failure is added to it as suppressed. `shutdownUntil` asks for an orderly stop, waits a short
 * grace period, then forces a stop and waits out the rest of the deadline.
 */
package pro.rentenix.client;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

public final class RealmDownloadCleanup {
  private static final Duration LIMIT = Duration.ofSeconds(5);
  private static final long GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(250);

  private RealmDownloadCleanup() {
  }

  public static void close(Minecraft client) {
    if (!HostLink.active()) {
      return;
    }
    try {
      finish(client.getDownloadedPackSource(), Util.nonCriticalIoPool().service(), LIMIT);
    } catch (RuntimeException | Error failure) {
      throw failure;
    } catch (Exception failure) {
      throw new IllegalStateException("Server-pack producer did not close", failure);
    }
  }

  static void finish(AutoCloseable producer, ExecutorService downloads, Duration limit) throws Exception {
    // The deadline is checked and fixed before anything else, so a bad limit throws before the
    // producer is touched.
    long deadline = deadline(limit);
    Objects.requireNonNull(downloads, "downloads");
    Throwable original = null;
    try {
      if (producer != null) {
        producer.close();
      }
    } catch (Exception | Error failure) {
      original = failure;
      // Rethrowing a checked exception here compiles because the method declares `throws
      // Exception`.
      throw failure;
    } finally {
      try {
        shutdownUntil(downloads, deadline);
      } catch (RuntimeException | Error cleanup) {
        if (original == null) {
          throw cleanup;
        }
        original.addSuppressed(cleanup);
      }
    }
  }

  static void shutdown(ExecutorService downloads, Duration limit) {
    shutdownUntil(Objects.requireNonNull(downloads, "downloads"), deadline(limit));
  }

  private static long deadline(Duration limit) {
    // Only limits in (0, 5 s] are accepted, so callers cannot stretch the shutdown past the class
    // limit.
    if (limit == null || limit.isZero() || limit.isNegative() || limit.compareTo(LIMIT) > 0) {
      throw new IllegalArgumentException("Download shutdown deadline must be within five seconds");
    }
    return System.nanoTime() + limit.toNanos();
  }

  private static void shutdownUntil(ExecutorService downloads, long deadline) {
    // The interrupt flag is cleared so the waits below are not cut short at once, and the
    // `finally` block sets it again.
    boolean interrupted = Thread.interrupted();
    try {
      downloads.shutdown();
      long remaining = deadline - System.nanoTime();
      if (!interrupted && remaining > 0) {
        try {
          // The grace wait is the smaller of 250 ms and a quarter of what is left. With a full 5
          // s, 1.25 s is left over, so 250 ms is used.
          if (downloads.awaitTermination(Math.min(GRACE_NANOS, remaining / 4), TimeUnit.NANOSECONDS)) {
            return;
          }
        } catch (InterruptedException signal) {
          interrupted = true;
        }
      }
      downloads.shutdownNow();
      // An interrupt during this wait only records the flag and loops, so the method returns only
      // once the workers end or the deadline passes.
      while (!downloads.isTerminated()) {
        remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
          throw new IllegalStateException("Download workers did not stop within their final shutdown deadline");
        }
        try {
          if (downloads.awaitTermination(remaining, TimeUnit.NANOSECONDS)) {
            return;
          }
        } catch (InterruptedException signal) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
