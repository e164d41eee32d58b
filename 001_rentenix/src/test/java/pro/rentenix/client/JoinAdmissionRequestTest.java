/*
 * Exercises JoinAdmissionRequest against a Loopback HTTP server that serves a manifest route and a
 * ticket route. Each test gets a fresh server and a request client whose resolver maps every host
 * to 127.0.0.1. Attempts begin with a shared challenge, session and offline UUID, and their
 * outcome arrives through the attempt's future. Failures are unwrapped to a JoinAdmissionPolicy
 * reason, so one helper covers every refusal path. The tests check the fresh manifest check, the
 * ticket POST, how replies map to reasons, refusals made before any ticket request, and how
 * timeouts, the pending-slot limit and close end attempts.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pro.rentenix.client.JoinAdmissionPolicy.Reason;
import pro.rentenix.protocol.JoinChallenge;
import pro.rentenix.protocol.JoinResponse;

class JoinAdmissionRequestTest {
    /**
     * REVISION is 64 hex characters ("ab" repeated 32 times) and ACCOUNT is 32; the manifest and
     * ticket reply echo both, so they match the challenge and session exactly.
     */
    static final String REVISION = "ab".repeat(32), ACCOUNT = "0123456789abcdef0123456789abcdef";
    static final SessionStore.Session SESSION = new SessionStore.Session(ACCOUNT, "Steve", "token-123456");
    /**
     * The hyphen-free form matches the uuid field that ticketReply puts in the profile.
     */
    static final String UUID = LiveIdentity.offlineUUID("Steve").replace("-", "");
    /**
     * The challenge and ticket are instance fields, so each test method sees fresh random values.
     */
    final JoinChallenge challenge = new JoinChallenge(1, "industrial", REVISION, BrowserLogin.random());
    final String ticket = BrowserLogin.random();
    private Loopback server;
    private JoinAdmissionRequest requests;
    private InetSocketAddress remote;

    static JsonObject manifest(String address) {
        return JsonParser.parseString("{\"schema\":1,\"java\":25,\"minecraft\":\"26.2\",\"fabric\":\"0.19.5\",\"spaceId\":\"industrial\",\"revision\":\""
            + REVISION + "\",\"connect\":{\"enabled\":true,\"address\":\"" + address + "\"}}").getAsJsonObject();
    }

    /**
     * The profile name is a parameter so a test can serve a ticket issued to another player
     * ("Alex") and expect a LOGIN refusal.
     */
    String ticketReply(String name) {
        return "{\"ticket\":\"" + ticket + "\",\"spaceId\":\"industrial\",\"revision\":\"" + REVISION
            + "\",\"expiresAt\":1790000000,\"expiresIn\":30,\"profile\":{\"accountId\":\"" + ACCOUNT + "\",\"name\":\"" + name + "\",\"uuid\":\"" + UUID + "\"}}";
    }

    @BeforeEach void start() throws Exception {
        server = new Loopback();
        var loopback = InetAddress.getByName("127.0.0.1");
        remote = new InetSocketAddress(loopback, 25565);
        // The resolver ignores the host and always returns the loopback address, so "play.example"
        // resolves to the same address as remote. In the budget test a second duration of 300 ms
        // ends a hung attempt with TIMEOUT.
        requests = new JoinAdmissionRequest(server.origin(), Duration.ofSeconds(3), Duration.ofSeconds(6), host -> new InetAddress[] {loopback});
        // The served manifest spells the host "Play.example" while begin() passes
        // "play.example:25565", and the success test expects them to be accepted as the same
        // target.
        server.route("/api/game/spaces/industrial/manifest", 200, manifest("Play.example").toString());
        server.route("/api/game/join/ticket", 200, ticketReply("Steve"));
    }

    @AfterEach void stop() {
        requests.close();
        server.close();
    }

    JoinAdmissionRequest.Attempt begin() {
        return requests.begin(challenge, manifest("play.example:25565"), SESSION, "Steve", UUID, remote);
    }

    /**
     * Waits at most 10 seconds, requires the future to fail, and requires the cause to be a
     * Failure; its reason is returned.
     */
    static Reason reason(JoinAdmissionRequest.Attempt attempt) {
        var error = assertThrows(ExecutionException.class, () -> attempt.result.get(10, TimeUnit.SECONDS)).getCause();
        return assertInstanceOf(JoinAdmissionPolicy.Failure.class, error).reason;
    }

    @Test void checksTheFreshManifestAndReturnsTheTicketOnce() throws Exception {
        var attempt = begin();
        // The response must carry protocol 1, the ticket from the reply and the challenge's own
        // string.
        assertEquals(new JoinResponse(1, ticket, challenge.challenge()), attempt.result.get(10, TimeUnit.SECONDS));
        // claimResponse succeeds only once, so a second claim for the same attempt is refused.
        assertTrue(attempt.claimResponse());
        assertFalse(attempt.claimResponse());
        var post = server.seen.getLast();
        assertEquals("/api/game/join/ticket", post.uri());
        assertEquals("Bearer token-123456", post.authorization());
        assertEquals(ClientApi.object("spaceId", "industrial", "revision", REVISION, "challenge", challenge.challenge()),
            JsonParser.parseString(post.body()));
    }

    /**
     * Routes are replaced in place, so each begin() sees only the latest reply. The expected
     * mapping is 401 or 403 to LOGIN, 500 to SERVICE, non-JSON to INVALID, a ticket for another
     * name to LOGIN, and a manifest 409 to PACK.
     */
    @Test void serviceRepliesMapToReasons() {
        server.route("/api/game/join/ticket", 401, "{}");
        assertEquals(Reason.LOGIN, reason(begin()));
        server.route("/api/game/join/ticket", 403, "{}");
        assertEquals(Reason.LOGIN, reason(begin()));
        server.route("/api/game/join/ticket", 500, "{}");
        assertEquals(Reason.SERVICE, reason(begin()));
        server.route("/api/game/join/ticket", 200, "not json");
        assertEquals(Reason.INVALID, reason(begin()));
        server.route("/api/game/join/ticket", 200, ticketReply("Alex"));
        assertEquals(Reason.LOGIN, reason(begin()));
        server.route("/api/game/spaces/industrial/manifest", 409, "{}");
        assertEquals(Reason.PACK, reason(begin()));
    }

    /**
     * All three refusals must happen before a ticket request. A foreign manifest host gives
     * TARGET. A socket on port 25566, when the manifest names no port, also gives TARGET. An
     * altered UUID gives LOGIN.
     */
    @Test void aMovedServerOrForeignSocketIsRefusedBeforeAskingForATicket() throws Exception {
        server.route("/api/game/spaces/industrial/manifest", 200, manifest("other.example").toString());
        assertEquals(Reason.TARGET, reason(begin()));
        server.route("/api/game/spaces/industrial/manifest", 200, manifest("play.example").toString());
        remote = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 25566);
        assertEquals(Reason.TARGET, reason(begin()));
        var wrongPlayer = requests.begin(challenge, manifest("play.example"), SESSION, "Steve", UUID.replace('a', 'b'), remote);
        assertEquals(Reason.LOGIN, reason(wrongPlayer));
        // seen records every request, so this proves the ticket path was never called.
        assertTrue(server.seen.stream().noneMatch(request -> request.uri().equals("/api/game/join/ticket")));
    }

    /**
     * The quick client closes itself at the end of the try block. With the manifest hung, four
     * attempts can be pending at once and a fifth is refused with SERVICE. close() cancels every
     * pending attempt and blocks its claim, and a begin() after close also fails with SERVICE.
     */
    @Test void budgetSlotsAndCloseBoundPendingAttempts() {
        server.hang("/api/game/spaces/industrial/manifest");
        try (var quick = new JoinAdmissionRequest(server.origin(), Duration.ofSeconds(3), Duration.ofMillis(300), host -> null)) {
            assertEquals(Reason.TIMEOUT, reason(quick.begin(challenge, manifest("play.example"), SESSION, "Steve", UUID, remote)));
        }
        var pending = new ArrayList<JoinAdmissionRequest.Attempt>();
        for (int i = 0; i < 4; i++) pending.add(begin());
        assertEquals(Reason.SERVICE, reason(begin()));
        requests.close();
        for (var attempt : pending) assertTrue(attempt.result.isCancelled());
        assertFalse(pending.getFirst().claimResponse());
        assertEquals(Reason.SERVICE, reason(begin()));
    }
}
