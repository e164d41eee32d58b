/*
 * Runs an initializer on a daemon thread while the calling thread keeps calling drawLoading, and
 * stops waiting when cancelled reports true or the caller is interrupted. The initializer's result
 * is returned and its own exception is rethrown unwrapped. On any failure the task is cancelled
 * and the worker interrupted. In every case the worker then gets at most timeout to exit, or an
 * IOException is thrown.
 */
package pro.rentenix.runtime.host;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class EnginePreparation {
	private static final Duration CANCELLATION_LIMIT = Duration.ofSeconds(5);

	private EnginePreparation() {
	}

	public static <T> T run(Callable<T> initialize, BooleanSupplier cancelled, Runnable drawLoading) throws Exception {
		return run(initialize, cancelled, drawLoading, CANCELLATION_LIMIT);
	}

	static <T> T run(Callable<T> initialize, BooleanSupplier cancelled, Runnable drawLoading, Duration timeout) throws Exception {
		// The timeout must be greater than zero and at most five seconds; the public overload
		// always passes five seconds.
		if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(CANCELLATION_LIMIT) > 0) {
			throw new IllegalArgumentException("Preparation cancellation limit must be at most five seconds");
		}
		FutureTask<T> task = new FutureTask<>(initialize);
		Thread worker = Thread.ofPlatform()
				.daemon(true)
				.name("rentenix-engine-prepare")
				.unstarted(task);
		worker.start();
		var error = (Throwable) null;
		try {
			// There is no sleep in this loop, so the cost of drawLoading sets how often
			// cancellation and interruption are polled.
			while (!task.isDone()) {
				if (cancelled.getAsBoolean()) throw new IOException("RenteNix window closed while preparing engine");
				if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Engine preparation interrupted");
				drawLoading.run();
			}
			// Checked once more so that a window closed during the last draw wins over a finished
			// result.
			if (cancelled.getAsBoolean()) throw new IOException("RenteNix window closed while preparing engine");
			try {
				return task.get();
			} catch (ExecutionException loadingFailure) {
				// The initializer's own exception or error is rethrown instead of the
				// ExecutionException wrapper.
				if (loadingFailure.getCause() instanceof Exception exception) throw exception;
				if (loadingFailure.getCause() instanceof Error criticalFailure) throw criticalFailure;
				throw loadingFailure;
			}
		} catch (Exception | Error failure) {
			error = failure;
			throw failure;
		} finally {
			if (error != null) {
				task.cancel(true);
				worker.interrupt();
			}
			// Clears the flag so that timedJoin is not interrupted at once; the flag is restored
			// at the end.
			var interrupted = Thread.interrupted();
			if (error instanceof InterruptedException) interrupted = true;
			var deadline = System.nanoTime() + timeout.toNanos();
			try {
				while (worker.isAlive()) {
					var remaining = deadline - System.nanoTime();
					if (remaining <= 0L) {
						// Thrown from finally, this replaces any pending result or exception, so
						// the original failure is attached as suppressed.
						var shutdownFailure = new IOException("Engine initializer did not stop within its cancellation deadline");
						if (error != null) shutdownFailure.addSuppressed(error);
						throw shutdownFailure;
					}
					try {
						TimeUnit.NANOSECONDS.timedJoin(worker, remaining);
					} catch (InterruptedException cancellation) {
						// An interrupt during the wait cancels the worker again, but waiting
						// continues until the worker exits or the deadline passes.
						interrupted = true;
						task.cancel(true);
						worker.interrupt();
					}
				}
			} finally {
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
	}
}
