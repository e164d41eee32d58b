/*
 * Tests three handoff helpers. MainDispatch runs or drops each task exactly once. ScreenAttachment
 * refuses sends from an earlier attachment. RealtimeLease holds one WebSocket at a time and aborts
 * any other.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HandoffRulesTest {
    @Test void eachMainThreadTurnEndsExactlyOnce() {
        var dispatch = new MainDispatch();
        List<Runnable> queue = new ArrayList<>();
        List<String> outcomes = new ArrayList<>();
        dispatch.submit(() -> outcomes.add("ran 1"), () -> outcomes.add("dropped 1"), queue::add);
        dispatch.submit(() -> outcomes.add("ran 2"), () -> outcomes.add("dropped 2"), queue::add);
        queue.getFirst().run();
        // Running the first queued task twice still records ran 1 only once.
        queue.getFirst().run();
        // When the executor throws, the drop action runs and the exception reaches the caller.
        assertThrows(IllegalStateException.class, () -> dispatch.submit(() -> outcomes.add("ran 3"), () -> outcomes.add("dropped 3"),
            task -> { throw new IllegalStateException("queue closed"); }));
        dispatch.close();
        // After close, the queued second task drops instead of running, and a later submit drops
        // at once without queuing.
        queue.get(1).run();
        dispatch.submit(() -> outcomes.add("ran 4"), () -> outcomes.add("dropped 4"), queue::add);
        assertEquals(List.of("ran 1", "dropped 3", "dropped 2", "dropped 4"), outcomes);
        assertEquals(2, queue.size());
    }

    @Test void requestsFromAnEarlierAttachmentAreNotSent() throws Exception {
        var attachment = new ScreenAttachment();
        attachment.added();
        long epoch = attachment.capture();
        var sent = new AtomicInteger();
        var ok = attachment.beforeSend(epoch, () -> true, (task, rejected) -> task.run(),
            () -> CompletableFuture.completedFuture(sent.incrementAndGet()));
        assertEquals(1, ok.get());
        attachment.removed();
        attachment.added();
        assertFalse(attachment.current(epoch));
        // A stale epoch, a false check and an executor that calls rejected each fail with
        // screen_detached without calling the sender, so sent stays 1.
        for (var stale : List.of(
                attachment.beforeSend(epoch, () -> true, (task, rejected) -> task.run(), () -> CompletableFuture.completedFuture(sent.incrementAndGet())),
                attachment.beforeSend(attachment.capture(), () -> false, (task, rejected) -> task.run(), () -> CompletableFuture.completedFuture(sent.incrementAndGet())),
                attachment.beforeSend(attachment.capture(), () -> true, (task, rejected) -> rejected.run(), () -> CompletableFuture.completedFuture(sent.incrementAndGet()))))
            assertEquals("screen_detached", assertThrows(ExecutionException.class, stale::get).getCause().getMessage());
        assertEquals(1, sent.get());
        var thrown = attachment.beforeSend(attachment.capture(), () -> true, (task, rejected) -> task.run(),
            () -> { throw new IllegalArgumentException("bad"); });
        // An exception from the sender fails the returned future with that exception.
        assertEquals("bad", assertThrows(ExecutionException.class, thrown::get).getCause().getMessage());
    }

    static WebSocket socket(AtomicInteger aborts) {
        return (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(), new Class<?>[] {WebSocket.class}, (proxy, method, args) -> {
            if (method.getName().equals("abort")) aborts.incrementAndGet();
            // equals compares by identity and hashCode is 0; every other method returns null.
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : null;
        });
    }

    @Test void realtimeLeaseHoldsOneSocketUntilItEnds() {
        var firstAborts = new AtomicInteger();
        var otherAborts = new AtomicInteger();
        WebSocket first = socket(firstAborts), other = socket(otherAborts);
        var lease = new RealtimeLease();
        assertTrue(lease.opened(first));
        assertTrue(lease.opened(first));
        // While first is held, another socket is refused and aborted, and reopening first is
        // accepted.
        assertFalse(lease.opened(other));
        assertEquals(1, otherAborts.get());
        assertTrue(lease.owns(first));
        lease.finished(first);
        assertFalse(lease.owns(first));
        assertFalse(lease.opened(first));
        // After finished, first cannot be reopened, and by this point it has been aborted once.
        assertEquals(1, firstAborts.get());
        var second = new RealtimeLease();
        second.opened(other);
        second.close();
        assertEquals(2, otherAborts.get());
        assertFalse(second.owns(other));
    }
}
