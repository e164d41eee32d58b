/*
 * Tests JoinAdmissionPolicy's checks on each join step: the server address, the API origin, the
 * challenge, the pack manifest, the ticket reply, the identity and the selected pack file. Every
 * refusal is a Failure whose Reason the refused helper asserts.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import pro.rentenix.client.JoinAdmissionPolicy.Reason;
import pro.rentenix.client.JoinAdmissionPolicy.Target;
import pro.rentenix.protocol.JoinChallenge;

class JoinAdmissionPolicyTest {
    static final String REVISION = JoinAdmissionRequestTest.REVISION;
    final JoinChallenge challenge = new JoinChallenge(1, "industrial", REVISION, BrowserLogin.random());

    static void refused(Reason reason, Executable action) {
        assertEquals(reason, assertThrows(JoinAdmissionPolicy.Failure.class, action).reason);
    }

    @Test void parsesServerAddresses() {
        // Hosts are lower-cased and the port defaults to 25565; IPv6 literals must be bracketed,
        // and the brackets are stripped.
        assertEquals(new Target("play.example", 25565), JoinAdmissionPolicy.target("Play.Example"));
        assertEquals(new Target("10.0.0.1", 1), JoinAdmissionPolicy.target("10.0.0.1:1"));
        assertEquals(new Target("::1", 25566), JoinAdmissionPolicy.target("[::1]:25566"));
        assertEquals(new Target("fe80::1", 25565), JoinAdmissionPolicy.target("[FE80::1]"));
        // Refused: whitespace, empty or leading-dot labels, ports out of range, empty or too long,
        // broken brackets, a bare IPv6 literal, a leading hyphen and an underscore.
        for (var bad : new String[] {" play.example", "play..example", ".play", "play.example:0", "play.example:65536",
                "play.example:", "play.example:123456", "[]", "[::1", "[::1]25565", "[host]", "::1", "-a.example", "a_b.example"})
            refused(Reason.TARGET, () -> JoinAdmissionPolicy.target(bad));
    }

    @Test void originsAndChallengesMustBeCanonical() {
        assertEquals(URI.create("https://api.example/"), JoinAdmissionPolicy.origin(URI.create("https://api.example")));
        assertEquals(URI.create("http://127.0.0.1:8794/"), JoinAdmissionPolicy.origin(URI.create("http://127.0.0.1:8794/")));
        for (var bad : new String[] {"http://api.example", "https://api.example/v1", "https://api.example?x", "https://u@api.example", "https://api.example:0"})
            refused(Reason.INVALID, () -> JoinAdmissionPolicy.origin(URI.create(bad)));
        // Only the 43-character all-A string passes; a different last character or a 44th
        // character is refused.
        assertTrue(JoinAdmissionPolicy.opaque("A".repeat(43)));
        assertFalse(JoinAdmissionPolicy.opaque("A".repeat(42) + "B"));
        assertFalse(JoinAdmissionPolicy.opaque("A".repeat(44)));
        JoinAdmissionPolicy.challenge(challenge);
        // The version must be 1, and the space id and revision must match exactly, so upper case
        // is refused.
        refused(Reason.INVALID, () -> JoinAdmissionPolicy.challenge(new JoinChallenge(2, "industrial", REVISION, challenge.challenge())));
        refused(Reason.INVALID, () -> JoinAdmissionPolicy.challenge(new JoinChallenge(1, "Industrial", REVISION, challenge.challenge())));
        refused(Reason.INVALID, () -> JoinAdmissionPolicy.challenge(new JoinChallenge(1, "industrial", REVISION.toUpperCase(), challenge.challenge())));
    }

    @Test void manifestMustMatchTheChallengeAndEnableConnecting() {
        var manifest = JoinAdmissionRequestTest.manifest("play.example:25570");
        // An extra java field is tolerated, and the address given to the manifest becomes the
        // target.
        manifest.add("java", JsonParser.parseString("25.0"));
        assertEquals(new Target("play.example", 25570), JoinAdmissionPolicy.manifest(manifest, challenge));
        // Each change is refused as PACK: another schema, a fabric entry, another space or
        // revision, enabled as a string or false, or connect as an array.
        for (var change : new String[] {"\"schema\":2", "\"fabric\":\"0.19.4\"", "\"spaceId\":\"other\"", "\"revision\":\"" + "cd".repeat(32) + "\"",
                "\"connect\":{\"enabled\":\"true\",\"address\":\"play.example\"}", "\"connect\":{\"enabled\":false,\"address\":\"play.example\"}", "\"connect\":[]"}) {
            var changed = JoinAdmissionRequestTest.manifest("play.example");
            JsonParser.parseString("{" + change + "}").getAsJsonObject().entrySet().forEach(e -> changed.add(e.getKey(), e.getValue()));
            refused(Reason.PACK, () -> JoinAdmissionPolicy.manifest(changed, challenge));
        }
        // Two manifests whose addresses differ only in port are refused as TARGET.
        refused(Reason.TARGET, () -> JoinAdmissionPolicy.selection(JoinAdmissionRequestTest.manifest("play.example"),
            JoinAdmissionRequestTest.manifest("play.example:25566"), challenge));
    }

    @Test void ticketsMustBelongToTheSessionPlayerAndLiveBriefly() {
        var session = JoinAdmissionRequestTest.SESSION;
        String uuid = JoinAdmissionRequestTest.UUID, ticket = BrowserLogin.random();
        String profile = "\"profile\":{\"accountId\":\"" + session.accountId() + "\",\"name\":\"Steve\",\"uuid\":\"" + uuid + "\"}";
        Function<String, JsonObject> reply = fields -> JsonParser.parseString("{\"ticket\":\"" + ticket
            + "\",\"spaceId\":\"industrial\",\"revision\":\"" + REVISION + "\"," + fields + "}").getAsJsonObject();
        assertEquals(ticket, JoinAdmissionPolicy.ticket(reply.apply("\"expiresAt\":5,\"expiresIn\":30," + profile), challenge, session, "Steve", uuid).ticket());
        // expiresIn 31, or an expiresAt that is fractional, zero or quoted, is refused as INVALID.
        for (var bad : new String[] {"\"expiresAt\":5,\"expiresIn\":31,", "\"expiresAt\":5.5,\"expiresIn\":30,", "\"expiresAt\":0,\"expiresIn\":30,", "\"expiresAt\":\"5\",\"expiresIn\":30,"})
            refused(Reason.INVALID, () -> JoinAdmissionPolicy.ticket(reply.apply(bad + profile), challenge, session, "Steve", uuid));
        // A profile for another name is refused as LOGIN, as are another player's name with its
        // offline UUID and a null session.
        refused(Reason.LOGIN, () -> JoinAdmissionPolicy.ticket(reply.apply("\"expiresAt\":5,\"expiresIn\":30," + profile.replace("Steve", "Alex")), challenge, session, "Steve", uuid));
        refused(Reason.LOGIN, () -> JoinAdmissionPolicy.identity(session, "Alex", LiveIdentity.offlineUUID("Alex").replace("-", "")));
        refused(Reason.LOGIN, () -> JoinAdmissionPolicy.identity(null, "Steve", uuid));
    }

    @Test void selectedPackIsReadOnlyThroughRealFiles(@TempDir Path directory) throws Exception {
        refused(Reason.PACK, () -> JoinAdmissionPolicy.selected(directory));
        Files.writeString(directory.resolve("rentenix-pack.json"), "{\"spaceId\":\"industrial\"}");
        assertEquals("industrial", JoinAdmissionPolicy.selected(directory).get("spaceId").getAsString());
        var linked = Files.createSymbolicLink(directory.resolve("link"), directory);
        // A path through a symbolic link is refused even though it leads to the same directory.
        refused(Reason.PACK, () -> JoinAdmissionPolicy.selected(linked));
        Files.writeString(directory.resolve("rentenix-pack.json"), "[]");
        // The file must hold a JSON object, so an array is refused.
        refused(Reason.PACK, () -> JoinAdmissionPolicy.selected(directory));
    }

    @Test void messagesFallBackToRussian() {
        assertEquals("The server address does not match this Space.", JoinAdmissionPolicy.message(Reason.TARGET, "en"));
        // Only the exact tag en selects English; en-US and null both get the Russian text.
        assertEquals(JoinAdmissionPolicy.message(Reason.TIMEOUT, "ru"), JoinAdmissionPolicy.message(Reason.TIMEOUT, "en-US"));
        assertEquals(JoinAdmissionPolicy.message(Reason.TIMEOUT, "ru"), JoinAdmissionPolicy.message(Reason.TIMEOUT, null));
        // A Failure's message is a short code for its reason, here join_service for SERVICE.
        assertEquals("join_service", new JoinAdmissionPolicy.Failure(Reason.SERVICE).getMessage());
    }
}
