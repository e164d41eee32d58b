/*
 * Runs a one-shot device login: begin posts to /api/device/start, started checks the reply, shows
 * the verification link and schedules polling, and poll and polled ask /api/device/poll every
 * interval seconds until the status is approved, which completes the returned future with a
 * session. All callbacks run under lock and carry the generation stamp taken in begin. Because
 * close bumps the generation, any reply or timer that arrives later is dropped. A single daemon
 * timer thread drives both the timeout and the polls, and any completion of the future, including
 * failure or timeout, closes the instance.
 */
package pro.rentenix.client;

import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public final class BrowserLogin implements AutoCloseable {
    /**
     * Passed to the verification callback: the user code in upper case, the page to open, and the
     * server's expiresIn in seconds (1 to 300, default 180).
     */
    public record Verification(String userCode, URI uri, int expiresIn) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Upper bound for the wait given to the package-private constructor; the public constructor
     * uses this full 300 seconds.
     */
    private static final long MAX_WAIT_NANOS = Duration.ofSeconds(300).toNanos();
    private final Object lock = new Object();
    private final CompletableFuture<SessionStore.Session> result = new CompletableFuture<>();
    private final long maxWaitNanos;
    private ScheduledThreadPoolExecutor timer;
    private ScheduledFuture<?> timeout;
    private ScheduledFuture<?> nextPoll;
    private CompletableFuture<JsonObject> request;
    /**
     * Incremented by begin and by close; callbacks compare their captured stamp with it through
     * active.
     */
    private long generation;
    /**
     * System.nanoTime value after which the login expires, fixed in begin from maxWaitNanos.
     */
    private long deadline;
    private boolean begun;
    private boolean closed;

    public BrowserLogin() {
        this(Duration.ofSeconds(300));
    }

    BrowserLogin(Duration maxWait) {
        this.maxWaitNanos = maxWait.toNanos();
        if (maxWaitNanos <= 0 || maxWaitNanos > MAX_WAIT_NANOS) throw new IllegalArgumentException("Invalid login timeout");
        // Registered before any caller can complete the future, so success, failure, timeout and
        // cancel all release the timer and the pending request; a completion made inside the lock
        // re-enters close on the same thread, which the reentrant monitor allows.
        result.whenComplete((session, error) -> close());
    }

    /**
     * 32 random bytes as unpadded base64url text, which is always 43 characters.
     */
    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Unpadded base64url of the SHA-256 digest of the verifier's ASCII bytes; the digest is 32
     * bytes, so the result is 43 characters.
     */
    static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public CompletableFuture<SessionStore.Session> begin(ClientApi api, Consumer<URI> browser) {
        return begin(api, browser, "ru", "login");
    }

    public CompletableFuture<SessionStore.Session> begin(ClientApi api, Consumer<URI> browser, String language, String mode) {
        return begin(api, browser, language, mode, verification -> {});
    }

    public CompletableFuture<SessionStore.Session> begin(
        ClientApi api, Consumer<URI> browser, String language, String mode, Consumer<Verification> verification
    ) {
        synchronized (lock) {
            // A second begin, or one after close, gets the same future back without starting
            // another request.
            if (begun || closed) return result;
            begun = true;
            long stamp = ++generation;
            // Options are checked after begun is set, so a bad language or mode fails this
            // instance for good.
            if (!Set.of("ru", "en", "vi").contains(language) || !Set.of("login", "register").contains(mode)) {
                result.completeExceptionally(new IllegalArgumentException("Invalid login options"));
                return result;
            }
            timer = new ScheduledThreadPoolExecutor(1, task -> {
                Thread thread = new Thread(task, "rentenix-device-login");
                thread.setDaemon(true);
                return thread;
            });
            // Cancelled timeouts and polls leave the queue at once instead of waiting out their
            // delay.
            timer.setRemoveOnCancelPolicy(true);
            deadline = System.nanoTime() + maxWaitNanos;
            // This first timeout covers the start request itself; started replaces it once the
            // server's expiry is known.
            timeout = timer.schedule(() -> expire(stamp), maxWaitNanos, TimeUnit.NANOSECONDS);
            try {
                request = api.post("/api/device/start", new JsonObject());
                request.whenComplete((data, error) ->
                    started(stamp, api, browser, language, mode, verification, data, error));
            } catch (RuntimeException error) {
                result.completeExceptionally(error);
            }
            return result;
        }
    }

    private void started(
        long stamp, ClientApi api, Consumer<URI> browser, String language, String mode,
        Consumer<Verification> confirmed, JsonObject data, Throwable error
    ) {
        synchronized (lock) {
            if (!active(stamp)) return;
            request = null;
            if (error != null) { result.completeExceptionally(error); return; }
            try {
                String deviceCode = string(data, "deviceCode");
                String userCode = string(data, "userCode");
                // The device code must be a 43-character base64url form of exactly 32 bytes and
                // the user code exactly 8 hex digits; anything else fails as invalid_response.
                if (!privateCode(deviceCode) || !userCode.matches("[A-Fa-f0-9]{8}")) throw invalidResponse();
                int interval = number(data, "interval", 2, 2, 10);
                int expiresIn = number(data, "expiresIn", 180, 1, 300);
                // The wait is the shorter of what is left of the overall deadline and the server's
                // expiry, e.g. 250 s left with expiresIn 180 gives 180 s, while 100 s left gives
                // 100 s.
                long remaining = Math.min(deadline - System.nanoTime(), TimeUnit.SECONDS.toNanos(expiresIn));
                if (remaining <= 0) { expire(stamp); return; }
                // Cancelled without interrupting; with the remove-on-cancel policy the old task
                // leaves the queue.
                timeout.cancel(false);
                timeout = timer.schedule(() -> expire(stamp), remaining, TimeUnit.NANOSECONDS);
                URI verification = api.origin().resolve(
                    "/device?code=" + userCode + "&lang=" + language + "&mode=" + mode);
                confirmed.accept(new Verification(userCode.toUpperCase(Locale.ROOT), verification, expiresIn));
                // Both callbacks run while holding the lock and either may close this login on
                // this thread, so activity is rechecked after each before the browser opens or
                // polling starts.
                if (active(stamp)) {
                    browser.accept(verification);
                    if (active(stamp)) schedulePoll(stamp, api, deviceCode, interval);
                }
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        }
    }

    /**
     * Only one poll is pending at a time: it is scheduled from started or from a pending reply,
     * after interval seconds (2 to 10).
     */
    private void schedulePoll(long stamp, ClientApi api, String deviceCode, int interval) {
        nextPoll = timer.schedule(
            () -> poll(stamp, api, deviceCode, interval), interval, TimeUnit.SECONDS);
    }

    private void poll(long stamp, ClientApi api, String deviceCode, int interval) {
        synchronized (lock) {
            if (!active(stamp)) return;
            // Cleared because the timer task is now running; close then only has the in-flight
            // request to cancel.
            nextPoll = null;
            try {
                request = api.post("/api/device/poll", ClientApi.object("deviceCode", deviceCode));
                request.whenComplete((data, error) ->
                    polled(stamp, api, deviceCode, interval, data, error));
            } catch (RuntimeException error) {
                result.completeExceptionally(error);
            }
        }
    }

    private void polled(
        long stamp, ClientApi api, String deviceCode, int interval, JsonObject data, Throwable error
    ) {
        synchronized (lock) {
            if (!active(stamp)) return;
            request = null;
            if (error != null) { result.completeExceptionally(error); return; }
            try {
                // A missing status, or any value other than pending or approved, fails the login.
                switch (string(data, "status")) {
                    case "pending" -> schedulePoll(stamp, api, deviceCode, interval);
                    case "approved" -> {
                        if (!data.has("account") || !data.get("account").isJsonObject()) throw invalidResponse();
                        JsonObject account = data.getAsJsonObject("account");
                        // Any IllegalArgumentException from building the session is reported as
                        // invalid_response, like other malformed replies.
                        try {
                            result.complete(new SessionStore.Session(
                                string(account, "id"), string(account, "name"), string(data, "token")));
                        } catch (IllegalArgumentException failure) {
                            throw invalidResponse();
                        }
                    }
                    default -> throw invalidResponse();
                }
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        }
    }

    /**
     * A callback is live only if no close or new begin has changed the generation since it was
     * scheduled and the future is still open.
     */
    private boolean active(long stamp) { return stamp == generation && !closed && !result.isDone(); }

    private void expire(long stamp) {
        synchronized (lock) {
            // Reached from the timer or directly from started when no time is left; device_expired
            // is the message callers see.
            if (active(stamp)) result.completeExceptionally(new TimeoutException("device_expired"));
        }
    }

    private static boolean privateCode(String code) {
        // 43 base64url characters carry 258 bits, enough for 32 bytes with 2 bits to spare; the
        // re-encode check rejects codes whose spare bits are not zero, so each 32-byte value has
        // exactly one accepted spelling.
        if (!code.matches("[A-Za-z0-9_-]{43}")) return false;
        byte[] decoded = Base64.getUrlDecoder().decode(code);
        return decoded.length == 32 && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(code);
    }

    private static String string(JsonObject data, String key) {
        if (data == null || !data.has(key) || !data.get(key).isJsonPrimitive()
            || !data.getAsJsonPrimitive(key).isString()) throw invalidResponse();
        return data.get(key).getAsString();
    }

    /**
     * Returns fallback when the key is absent, otherwise requires a whole number in min..max; e.g.
     * interval 3 gives 3, 2.5 or 11 fail, and a missing interval gives 2.
     */
    private static int number(JsonObject data, String key, int fallback, int min, int max) {
        if (!data.has(key)) return fallback;
        if (!data.get(key).isJsonPrimitive() || !data.getAsJsonPrimitive(key).isNumber()) throw invalidResponse();
        double value = data.get(key).getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value) || value < min || value > max) throw invalidResponse();
        return (int) value;
    }

    private static IllegalStateException invalidResponse() { return new IllegalStateException("invalid_response"); }

    @Override public void close() {
        synchronized (lock) {
            // Runs once; later calls, including the one triggered by the completion hook, return
            // at once.
            if (closed) return;
            closed = true;
            // Makes every captured stamp stale, so callbacks already queued do nothing.
            generation++;
            if (request != null) request.cancel(true);
            if (nextPoll != null) nextPoll.cancel(false);
            if (timeout != null) timeout.cancel(false);
            if (timer != null) timer.shutdownNow();
            request = null;
            nextPoll = null;
            timeout = null;
            // An unfinished login ends as cancelled; that cancel re-enters close, which returns
            // because closed is already set.
            if (!result.isDone()) result.cancel(false);
        }
    }
}
