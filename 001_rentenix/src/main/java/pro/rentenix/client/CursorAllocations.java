/*
 * Tracks native cursor handles created under one generation so they can be destroyed together.
 * register records a handle while open and destroys it at once after close. close runs reset, then
 * destroys each handle in registration order, keeping the first failure, attaching later ones as
 * suppressed, and rethrowing it.
 */
package pro.rentenix.client;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.function.LongConsumer;

final class CursorAllocations {
    private final long generation;
    private final LinkedHashSet<Long> handles = new LinkedHashSet<>();
    private boolean closed;

    CursorAllocations(long generation) { this.generation = generation; }

    boolean register(long expected, long handle, LongConsumer destroy) {
        Objects.requireNonNull(destroy);
        // A wrong generation is an error here but a silent no-op in close; zero is never accepted
        // as a handle.
        if (expected != generation || handle == 0L)
            throw new IllegalArgumentException("Unowned cursor allocation");
        synchronized (this) {
            if (!closed) {
                handles.add(handle);
                return true;
            }
        }
        destroy.accept(handle);
        return false;
    }

    void close(long expected, Runnable reset, LongConsumer destroy) {
        if (expected != generation) return;
        Objects.requireNonNull(reset);
        Objects.requireNonNull(destroy);
        Long[] owned;
        Throwable failure = null;
        // The lock covers only the state swap, so reset and destroy callbacks never run while
        // holding it.
        synchronized (this) {
            if (closed) return;
            closed = true;
            owned = handles.toArray(Long[]::new);
            handles.clear();
        }
        try {
            reset.run();
        } catch (RuntimeException | Error problem) {
            failure = problem;
        }
        for (long handle : owned) {
            try {
                destroy.accept(handle);
            } catch (RuntimeException | Error problem) {
                if (failure == null) failure = problem;
                else failure.addSuppressed(problem);
            }
        }
        if (failure instanceof RuntimeException problem) throw problem;
        if (failure instanceof Error problem) throw problem;
    }
}
