/*
 * Destroys the sound manager while a per-thread final deadline is in force, then shuts down the
 * sound engine's executor. While `finish` runs, `await` on the same thread joins a thread only
 * until that deadline and otherwise throws. `finalizing` reports whether such a deadline is set.
 * When `HostLink.active()` is false, `destroy` just calls the manager's own destroy with no
 * deadline.
 */
package pro.rentenix.client;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.client.sounds.SoundManager;

import pro.rentenix.client.mixin.SoundEngineExecutorAccess;
import pro.rentenix.client.mixin.SoundManagerEngineAccess;

public final class RealmSoundCleanup {
  private static final Duration LIMIT = Duration.ofSeconds(5);
  /**
   * The value is a `System.nanoTime` deadline. It is present only on a thread that is inside
   * `finish`.
   */
  private static final ThreadLocal<Long> FINAL_DEADLINE = new ThreadLocal<>();

  private RealmSoundCleanup() {
  }

  public static void destroy(SoundManager manager) {
    if (!HostLink.active()) {
      manager.destroy();
      return;
    }
    SoundEngine engine = ((SoundManagerEngineAccess) manager).rentenix$soundEngine();
    SoundEngineExecutor executor =
      engine == null ? null : ((SoundEngineExecutorAccess) engine).rentenix$soundExecutor();
    finish(manager::destroy, executor, LIMIT);
  }

  static void finish(Runnable destroy, SoundEngineExecutor executor, Duration limit) {
    if (limit.isZero() || limit.isNegative() || limit.compareTo(LIMIT) > 0) {
      throw new IllegalArgumentException("Sound close deadline must be within five seconds");
    }
    Long previous = FINAL_DEADLINE.get();
    long deadline = System.nanoTime() + limit.toNanos();
    // Nested calls keep the earlier of the two deadlines, so an inner call can only tighten the
    // bound, never extend it.
    FINAL_DEADLINE.set(previous == null ? deadline : Math.min(previous, deadline));
    Throwable original = null;
    try {
      destroy.run();
    } catch (RuntimeException | Error failure) {
      original = failure;
      throw failure;
    } finally {
      try {
        if (executor != null) {
          executor.shutDown();
        }
      } catch (RuntimeException | Error cleanup) {
        if (original == null) {
          throw cleanup;
        }
        original.addSuppressed(cleanup);
      } finally {
        // The previous value is restored, not just cleared, so an outer `finish` keeps its own
        // deadline after a nested one returns.
        if (previous == null) {
          FINAL_DEADLINE.remove();
        } else {
          FINAL_DEADLINE.set(previous);
        }
      }
    }
  }

  public static void await(Thread thread) throws InterruptedException {
    Long deadline = FINAL_DEADLINE.get();
    if (deadline == null) {
      thread.join();
      return;
    }
    // A thread joining itself would never finish before the deadline, so this fails fast instead.
    if (thread == Thread.currentThread()) {
      throw new IllegalStateException("Sound executor cannot join its own final shutdown");
    }
    while (thread.isAlive()) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) {
        throw new IllegalStateException("Sound executor did not stop within its final shutdown deadline");
      }
      // `timedJoin` may return early, so the loop checks `isAlive` again and recomputes what is
      // left.
      TimeUnit.NANOSECONDS.timedJoin(thread, remaining);
    }
  }

  static boolean finalizing() {
    return FINAL_DEADLINE.get() != null;
  }
}
