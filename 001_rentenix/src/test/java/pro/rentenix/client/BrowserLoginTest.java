/*
 * Tests BrowserLogin's device login against a local Loopback server that scripts the start and
 * poll replies. Each test checks how the returned future ends, which URIs reach the browser opener
 * and which verifications are shown.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrowserLoginTest {
    /**
     * Thirty-two hexadecimal characters, used as the approved account id that the session must
     * carry.
     */
    static final String ACCOUNT = "0123456789abcdef0123456789abcdef";
    private Loopback server;
    private ClientApi api;

    @BeforeEach void start() throws Exception {
        server = new Loopback();
        api = new ClientApi(server.origin());
    }

    @AfterEach void stop() {
        api.close();
        server.close();
    }

    /**
     * The interval is spliced in raw so that tests can send non-integer numbers; expiresIn is
     * fixed at 60, which the expected Verification carries.
     */
    private void start(String deviceCode, String userCode, String interval) {
        server.route("/api/device/start", 200, "{\"deviceCode\":\"" + deviceCode + "\",\"userCode\":\"" + userCode
            + "\",\"interval\":" + interval + ",\"expiresIn\":60}");
    }

    /**
     * Waits up to ten seconds for the future to fail and returns the cause unwrapped from the
     * ExecutionException.
     */
    private static Throwable failure(CompletableFuture<?> result) {
        return assertThrows(ExecutionException.class, () -> result.get(10, TimeUnit.SECONDS)).getCause();
    }

    @Test void deviceLoginOpensTheBrowserAndPollsUntilApproved() throws Exception {
        String device = BrowserLogin.random();
        start(device, "abcd1234", "2");
        var polls = new AtomicInteger();
        // The first poll answers pending and every later poll answers approved, so exactly 2 polls
        // are expected.
        server.route("/api/device/poll", request -> new Loopback.Reply(200, polls.incrementAndGet() == 1
            ? "{\"status\":\"pending\"}"
            : "{\"status\":\"approved\",\"token\":\"token-123456\",\"account\":{\"id\":\"" + ACCOUNT + "\",\"name\":\"Steve\"}}"));
        List<URI> opened = new CopyOnWriteArrayList<>();
        List<BrowserLogin.Verification> shown = new CopyOnWriteArrayList<>();
        try (var login = new BrowserLogin()) {
            var session = login.begin(api, opened::add, "en", "register", shown::add).get(20, TimeUnit.SECONDS);
            assertEquals(new SessionStore.Session(ACCOUNT, "Steve", "token-123456"), session);
        }
        // The opened URI is the server origin with path /device and the user code, language and
        // mode as query parameters.
        URI expected = server.origin().resolve("/device?code=abcd1234&lang=en&mode=register");
        assertEquals(List.of(expected), opened);
        // The shown verification carries the user code in upper case, the same URI and the
        // expiresIn of 60.
        assertEquals(List.of(new BrowserLogin.Verification("ABCD1234", expected, 60)), shown);
        assertEquals(2, polls.get());
        // The last request is a poll whose body echoes the device code from the start reply.
        assertEquals("{\"deviceCode\":\"" + device + "\"}", server.seen.getLast().body());
    }

    @Test void malformedStartRepliesFailWithoutOpeningTheBrowser() {
        // This code has the length of a random one but ends in B, and the test expects it to be
        // refused.
        String spareBitsSet = "A".repeat(42) + "B";
        // Each row breaks one field: the device code, a six-character user code, a fractional
        // interval or an interval of 11.
        String[][] replies = {{spareBitsSet, "abcd1234", "2"}, {BrowserLogin.random(), "abcd12", "2"},
            {BrowserLogin.random(), "abcd1234", "2.5"}, {BrowserLogin.random(), "abcd1234", "11"}};
        List<URI> opened = new CopyOnWriteArrayList<>();
        for (var reply : replies) {
            start(reply[0], reply[1], reply[2]);
            var login = new BrowserLogin();
            assertEquals("invalid_response", failure(login.begin(api, opened::add)).getMessage(), String.join(",", reply));
        }
        // No malformed start reply ever reaches the browser opener.
        assertTrue(opened.isEmpty());
    }

    @Test void approvalWithAnInvalidAccountIsRejected() {
        start(BrowserLogin.random(), "abcd1234", "2");
        // The approved account has a one-character name and is refused, although its token and id
        // are well formed.
        server.route("/api/device/poll", 200, "{\"status\":\"approved\",\"token\":\"token-123456\",\"account\":{\"id\":\"" + ACCOUNT + "\",\"name\":\"x\"}}");
        var login = new BrowserLogin();
        assertEquals("invalid_response", failure(login.begin(api, uri -> {})).getMessage());
    }

    @Test void optionsTimeoutAndCloseEndTheLoginOnce() throws Exception {
        // The timeout must be above zero and at most 300 seconds.
        assertThrows(IllegalArgumentException.class, () -> new BrowserLogin(Duration.ZERO));
        assertThrows(IllegalArgumentException.class, () -> new BrowserLogin(Duration.ofSeconds(301)));
        var invalid = new BrowserLogin();
        // This language and mode pair fails through the future rather than throwing from begin.
        assertInstanceOf(IllegalArgumentException.class, failure(invalid.begin(api, uri -> {}, "de", "login")));
        // The start request never answers, so only the 300 ms timeout can end the next login.
        server.hang("/api/device/start");
        var expiring = new BrowserLogin(Duration.ofMillis(300));
        var expired = failure(expiring.begin(api, uri -> {}));
        assertInstanceOf(TimeoutException.class, expired);
        assertEquals("device_expired", expired.getMessage());
        var closing = new BrowserLogin();
        var result = closing.begin(api, uri -> {});
        // Closing while the start request still hangs cancels the pending future.
        closing.close();
        assertThrows(CancellationException.class, () -> result.get(1, TimeUnit.SECONDS));
        // After close, begin returns the same cancelled future instead of starting a new login.
        assertSame(result, closing.begin(api, uri -> {}));
    }
}
