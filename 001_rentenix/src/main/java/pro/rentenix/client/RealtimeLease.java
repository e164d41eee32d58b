package pro.rentenix.client;

import java.net.http.WebSocket;
import java.util.Objects;

/**
 * Holds the single web socket a connection may own, and aborts any socket that arrives after the
 * lease is closed or that conflicts with the owned one. `finished` ends the lease permanently once
 * the owned socket completes. `close` aborts the socket it still holds.
 */
final class RealtimeLease implements AutoCloseable {
  private WebSocket socket;
  private boolean closed;

  boolean opened(WebSocket value) {
    Objects.requireNonNull(value, "socket");
    synchronized (this) {
      if (!closed && (socket == null || socket == value)) {
        socket = value;
        return true;
      }
    }
    // The abort runs outside the lock so socket callbacks cannot block against other lease calls.
    value.abort();
    return false;
  }

  synchronized boolean owns(WebSocket value) {
    return !closed && socket == value && value != null;
  }

  synchronized void finished(WebSocket value) {
    if (socket == value && value != null) {
      socket = null;
      // Once the owned socket finishes, the lease stays closed, so a later socket is refused in
      // `opened`.
      closed = true;
    }
  }

  @Override
  public void close() {
    WebSocket value;
    synchronized (this) {
      closed = true;
      value = socket;
      socket = null;
    }
    if (value != null) {
      value.abort();
    }
  }
}
