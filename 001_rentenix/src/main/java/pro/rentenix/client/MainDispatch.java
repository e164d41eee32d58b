/*
 * Hands actions to a queue the caller supplies, so that each action ends in at most one of two
 * outcomes: its action or its discard callback. A submitted turn stays in the pending set until
 * something claims it. Running the turn, a failed enqueue, or close can each try to remove it, and
 * only the one that removes it acts. After close, a new submission runs its discard callback at
 * once.
 */
package pro.rentenix.client;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Claims each engine turn exactly once across main-thread submission and release. */
final class MainDispatch implements AutoCloseable {
    private final Set<Turn> pending = new LinkedHashSet<>();
    private boolean closed;

    void submit(Runnable action, Runnable discarded, Consumer<Runnable> enqueue) {
        Objects.requireNonNull(action);
        Objects.requireNonNull(discarded);
        Objects.requireNonNull(enqueue);
        Turn turn;
        synchronized (this) {
            // The closed check and the add share a lock with close, so each turn is either seen by
            // close or discarded here.
            turn = closed ? null : new Turn(action, discarded);
            if (turn != null) pending.add(turn);
        }
        if (turn == null) {
            discarded.run();
            return;
        }
        try {
            // If the queue throws, discard claims the turn so that its discard callback runs once
            // before the failure is rethrown.
            enqueue.accept(turn::run);
        } catch (RuntimeException | Error failure) {
            turn.discard();
            throw failure;
        }
    }

    private boolean claim(Turn turn) {
        synchronized (this) {
            return pending.remove(turn);
        }
    }

    @Override
    public void close() {
        Turn[] abandoned;
        synchronized (this) {
            closed = true;
            // Pending turns are copied and cleared under the lock. Their callbacks run after the
            // lock is released, and a later run of such a turn finds it already claimed and does
            // nothing.
            abandoned = pending.toArray(Turn[]::new);
            pending.clear();
        }
        Throwable failure = null;
        // Every discard callback runs even if earlier ones throw; the first failure is rethrown
        // with the rest added to it as suppressed.
        for (Turn turn : abandoned) {
            try {
                turn.discarded.run();
            } catch (RuntimeException | Error discardFailure) {
                if (failure == null) failure = discardFailure;
                else failure.addSuppressed(discardFailure);
            }
        }
        if (failure instanceof RuntimeException runtime) throw runtime;
        if (failure instanceof Error error) throw error;
    }

    private final class Turn {
        final Runnable action;
        final Runnable discarded;

        Turn(Runnable action, Runnable discarded) {
            this.action = action;
            this.discarded = discarded;
        }

        void run() {
            if (MainDispatch.this.claim(this)) action.run();
        }

        void discard() {
            if (MainDispatch.this.claim(this)) discarded.run();
        }
    }
}
