/*
 * Tests the Supervisor's exclusive hold on its root, its token-guarded control HTTP server and the
 * identity sign-in and logout flow, each against a fresh temporary root. The helpers build a
 * supervisor whose --shell is a small file written under the root, and send requests to its
 * control port with or without the control token. The identity test answers the supervisor's
 * session check from a Loopback server and then inspects both the request it received and the
 * session file left on disk.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SupervisorTest {
	/**
	 * The identity posted to /identity; its accountId and name must match the account the API
	 * returns for its token.
	 */
	static final String IDENTITY = "{\"name\":\"Steve\",\"accountId\":\"acc-1\",\"token\":\"session-token-123456\"}";
	@TempDir Path root;
	private final HttpClient client = HttpClient.newHttpClient();

	private Supervisor supervisor(String api) throws IOException {
		// Writes a small file as the shell so the option points at an existing path; the game root
		// is root/game.
		var shell = Files.writeString(root.resolve("client.jar"), "jar").toString();
		return new Supervisor(Main.Options.parse(new String[] {"--root", root.resolve("game").toString(),
			"--shell", shell, "--api", api}));
	}

	private HttpResponse<String> send(Supervisor supervisor, String method, String path, String body, boolean token)
		throws Exception {
		// Requests go to the port the control server is bound to on loopback; a null body is sent
		// as an empty one.
		var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + supervisor.control.getAddress().getPort() + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (token) request.header("Authorization", "Bearer " + supervisor.controlToken);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aSecondRuntimeOnTheSameRootIsRefused() throws IOException {
		var first = supervisor("https://launcher.example");
		// The first supervisor still holds root/game, so building a second one on it fails.
		var refused = assertThrows(IOException.class, () -> supervisor("https://launcher.example"));
		assertTrue(refused.getMessage().contains("already running"));
		first.close();
		// Once the first is closed the root can be taken again.
		supervisor("https://launcher.example").close();
	}

	@Test
	void controlApiNeedsTheTokenAndGuardsItsRoutes() throws Exception {
		try (var supervisor = supervisor("https://launcher.example")) {
			supervisor.startControl();
			assertEquals(401, send(supervisor, "GET", "/status", null, false).statusCode());
			var status = send(supervisor, "GET", "/status", null, true);
			assertEquals(200, status.statusCode());
			// Before any run the status phase is preparing.
			assertEquals("preparing", JsonParser.parseString(status.body()).getAsJsonObject().get("phase").getAsString());
			// A player name with a space is rejected as a bad request.
			assertEquals(400, send(supervisor, "POST", "/identity", IDENTITY.replace("Steve", "St eve"), true).statusCode());
			// Answers 401 in this state even though the control token is sent.
			assertEquals(401, send(supervisor, "POST", "/switch", "{\"spaceId\":\"alpha\"}", true).statusCode());
			assertEquals(409, send(supervisor, "POST", "/restart", null, true).statusCode());
			// One byte over 16 KiB, 16 × 1024 + 1 = 16385, is refused as too large.
			assertEquals(413, send(supervisor, "POST", "/switch", " ".repeat(16 * 1024 + 1), true).statusCode());
			assertEquals(405, send(supervisor, "PUT", "/switch", "{}", true).statusCode());
		}
	}

	@Test
	void identityIsVerifiedSavedAndLoggedOut() throws Exception {
		try (var api = new Loopback(); var supervisor = supervisor(api.api())) {
			api.put("/api/session", "{\"account\":{\"id\":\"acc-1\",\"name\":\"Steve\"}}");
			supervisor.startControl();
			var saved = send(supervisor, "POST", "/identity", IDENTITY, true);
			assertEquals(200, saved.statusCode());
			assertEquals("Steve", JsonParser.parseString(saved.body()).getAsJsonObject().get("playerName").getAsString());
			// The supervisor checked the identity by calling /api/session with the posted token as
			// a bearer token.
			assertEquals("/api/session Bearer session-token-123456", api.requests.getLast());
			assertEquals(root.resolve("game/auth"), supervisor.sessionFile.getParent());
			var session = JsonParser.parseString(Files.readString(supervisor.sessionFile)).getAsJsonObject();
			// The stored origin is the API's normalised origin, so the saved session is bound to
			// that server.
			assertEquals(OriginCredentials.origin(URI.create(api.api())), session.get("origin").getAsString());
			// The API reports acc-1 for this token, so an identity claiming acc-2 is refused.
			assertEquals(401, send(supervisor, "POST", "/identity", IDENTITY.replace("acc-1", "acc-2"), true).statusCode());
			assertEquals(200, send(supervisor, "POST", "/logout", null, true).statusCode());
			assertFalse(Files.exists(supervisor.sessionFile));
		}
	}
}
