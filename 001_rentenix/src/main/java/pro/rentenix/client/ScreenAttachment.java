package pro.rentenix.client;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Tracks whether a screen is attached and in which attachment epoch, so queued work can check it
 * still targets the same attachment. Each `added` starts a new epoch, and `capture` takes a
 * snapshot of it to pass to `current` or `beforeSend`.
 */
final class ScreenAttachment {
  private long epoch;
  private boolean attached;

  void added() {
    ++epoch;
    attached = true;
  }

  void removed() {
    attached = false;
  }

  long capture() {
    return epoch;
  }

  boolean current(long expected) {
    return attached && epoch == expected;
  }

  <T> CompletableFuture<T> beforeSend(
    long expected,
    BooleanSupplier identity,
    BiConsumer<Runnable, Runnable> dispatch,
    Supplier<CompletableFuture<T>> operation
  ) {
    CompletableFuture<T> result = new CompletableFuture<>();
    // This same rejection is used when the dispatcher declines to run the task and when the check
    // inside the task fails.
    Runnable rejected = () -> result.completeExceptionally(new IllegalStateException("screen_detached"));
    dispatch.accept(() -> {
      // The check is repeated at run time because the screen may have been removed or re-added
      // after the epoch was captured.
      if (!current(expected) || !identity.getAsBoolean()) {
        rejected.run();
        return;
      }
      try {
        operation.get().whenComplete((value, error) -> {
          if (error == null) {
            result.complete(value);
          } else {
            result.completeExceptionally(error);
          }
        });
      } catch (RuntimeException failure) {
        // A synchronous throw from the operation is passed on through the result, so callers only
        // ever see the future fail.
        result.completeExceptionally(failure);
      }
    }, rejected);
    return result;
  }
}
