/*
 * Runs end to end against Services started once for the class. start skips every test unless game
 * ports 25565 to 25567 are free, then records the API origin, and stop closes the services. The
 * first test drives a Supervisor through its loopback control endpoints, posting switch requests
 * and polling status until the phase leaves preparing. The second speaks the game server's framed
 * login protocol over a raw socket. It sends a hello, decodes the join challenge, gets a ticket
 * through JoinAdmissionRequest and sends it back.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonObject;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketFrames;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.rentenix.client.JoinAdmissionPolicy;
import pro.rentenix.client.JoinAdmissionRequest;
import pro.rentenix.client.LiveIdentity;
import pro.rentenix.client.SessionStore;
import pro.rentenix.protocol.JoinChallenge;
import pro.rentenix.protocol.JoinResponse;
import pro.rentenix.stubs.services.Services;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static pro.rentenix.runtime.LaunchPlanTest.json;

/// Playing a Space against the stand-in API and game servers: the supervisor's switch decision and
/// the join admission of the mod's own request code at the industrial game server.
class PlayTest {
	static Services services;
	static String api;
	static final HttpClient HTTP = HttpClient.newHttpClient();

	@BeforeAll
	static void start(@TempDir Path state) throws Exception {
		// Binding each port briefly proves it is free; try-with-resources releases it at once so
		// the services can take it.
		for (int port : new int[] {25565, 25566, 25567})
			try (var free = new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress())) {
			} catch (java.io.IOException taken) {
				assumeTrue(false, "game server port " + port + " is free");
			}
		// The API port is read back from the running services rather than fixed.
		services = Services.start(0, -1, Path.of(".."), state);
		api = "http://127.0.0.1:" + services.apiPort();
	}

	@AfterAll
	static void stop() {
		// services stays null if start was aborted by the port check or failed.
		if (services != null) services.close();
	}

	@Test
	void sameModsReloadResourcesAndConnectOtherModsNeedARestartAFailedOrDisabledSpaceIsReported(@TempDir Path root) throws Exception {
		var session = signIn(api, "Steve");
		try (var supervisor = ServicesTest.supervisor(root, api)) {
			supervisor.startControl();
			supervisor.prepareStartup();
			// The identity JSON carries the session's account id and token for the supervisor's
			// control API.
			var identity = "{\"name\":\"Steve\",\"accountId\":\"" + session.accountId() + "\",\"token\":\"" + session.token() + "\"}";
			assertEquals(200, control(supervisor, "/identity", identity).statusCode());
			// A pack folder that cannot be made fails the staging.
			var blocked = Files.writeString(root.resolve("profiles/workshop"), "");
			assertEquals("error", switchTo(supervisor, "workshop").get("phase").getAsString());
			Files.delete(blocked);
			// With the blocking file gone, the retry stages workshop.
			var status = switchTo(supervisor, "workshop");
			// A resource reload is pending and connect is not yet offered.
			assertTrue(status.get("resourceReload").getAsBoolean() && !status.get("connectReady").getAsBoolean(), status.toString());
			assertEquals("[\"file/workshop-ui.zip\"]", status.get("resourcePacks").toString());
			// The active resource pack moves from industrial-ui to workshop-ui.
			assertEquals("[\"file/industrial-ui.zip\"]", status.get("previousResourcePacks").toString());
			// Once the client applied its identity and reloaded the packs, the Space's address is offered.
			control(supervisor, "/identity-applied", "{\"identityRevision\":" + status.get("identityRevision") + "}");
			assertEquals(200, control(supervisor, "/resource-reloaded", "{}").statusCode());
			status = status(supervisor);
			assertTrue(status.get("connectReady").getAsBoolean(), status.toString());
			assertEquals("127.0.0.1:25567", status.get("address").getAsString());
			var engine = status.get("engineRevision").getAsLong();
			// connect-consumed must quote the current engineRevision; one higher gets 409.
			assertEquals(409, control(supervisor, "/connect-consumed", "{\"engineRevision\":" + (engine + 1) + "}").statusCode());
			assertEquals(200, control(supervisor, "/connect-consumed", "{\"engineRevision\":" + engine + "}").statusCode());
			status = switchTo(supervisor, "sandbox");
			// sandbox sets readyToRestart and not readyToTransition.
			assertTrue(status.get("readyToRestart").getAsBoolean() && !status.get("readyToTransition").getAsBoolean(), status.toString());
			assertEquals("unavailable", switchTo(supervisor, "archive").get("phase").getAsString());
		}
	}

	@Test
	void aValidTicketEntersTheWorldATamperedOneIsRefusedAndASignedOutClientGetsNone() throws Exception {
		var session = signIn(api, "Alex");
		// The admission request takes the offline UUID without dashes.
		var uuid = LiveIdentity.offlineUUID("Alex").replace("-", "");
		// Fetches the industrial Space manifest that each join request is made against.
		var selected = json(send(HttpRequest.newBuilder(URI.create(api + "/api/game/spaces/industrial/manifest"))).body());
		try (var requests = new JoinAdmissionRequest(URI.create(api))) {
			// Runs twice on fresh connections: first with the issued ticket, then with a tampered
			// one.
			for (boolean tampered : new boolean[] {false, true})
				try (var game = new Socket("127.0.0.1", 25565)) {
					var challenge = hello(game);
					var response = requests.begin(challenge, selected, session, "Alex", uuid,
						(InetSocketAddress) game.getRemoteSocketAddress()).result.get(10, TimeUnit.SECONDS);
					var ticket = response.ticket();
					// The first character becomes B if it was A and A otherwise, so the sent
					// ticket always differs from the issued one.
					var sent = new JoinResponse(1, tampered ? (ticket.charAt(0) == 'A' ? "B" : "A") + ticket.substring(1) : ticket, response.challenge());
					write(game, PacketFrames.CUSTOM_PAYLOAD, PacketFrames.payload(sent, JoinResponse.CODEC));
					var reply = read(game);
					// The issued ticket gets a LOGIN frame, the tampered one DISCONNECT.
					assertEquals(tampered ? PacketFrames.DISCONNECT : PacketFrames.LOGIN, reply.readVarInt());
					// The login reply holds a 36-character UUID then the name; the name is read
					// only after a UUID of that length, otherwise the check fails against an empty
					// string.
					if (!tampered) assertEquals("Alex", reply.readUtf(36).length() == 36 ? reply.readUtf(16) : "");
				}
			// After logout the same session's join request fails with a Failure whose reason is
			// LOGIN.
			send(HttpRequest.newBuilder(URI.create(api + "/api/logout")).header("Authorization", "Bearer " + session.token())
				.POST(HttpRequest.BodyPublishers.noBody()));
			try (var game = new Socket("127.0.0.1", 25565)) {
				var signedOut = assertThrows(ExecutionException.class, () -> requests.begin(hello(game), selected, session, "Alex", uuid,
					(InetSocketAddress) game.getRemoteSocketAddress()).result.get(10, TimeUnit.SECONDS));
				assertEquals(JoinAdmissionPolicy.Reason.LOGIN, ((JoinAdmissionPolicy.Failure) signedOut.getCause()).reason);
			}
		}
	}

	private static HttpRequest.Builder control(Supervisor supervisor, String path) {
		// Control requests go to the supervisor's own control port with its bearer token.
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + supervisor.control.getAddress().getPort() + path))
			.header("Authorization", "Bearer " + supervisor.controlToken);
	}

	private static HttpResponse<String> control(Supervisor supervisor, String path, String body) throws Exception {
		return send(control(supervisor, path).POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	private static JsonObject status(Supervisor supervisor) throws Exception {
		return json(send(control(supervisor, "/status")).body());
	}

	private static JsonObject switchTo(Supervisor supervisor, String space) throws Exception {
		assertEquals(202, control(supervisor, "/switch", "{\"spaceId\":\"" + space + "\"}").statusCode());
		// Polls every 50 ms for up to 20 s; past the deadline the last status is returned as is,
		// so a stuck switch fails in the caller's assertions.
		for (long deadline = System.currentTimeMillis() + 20_000; ; Thread.sleep(50)) {
			var status = status(supervisor);
			if (!status.get("phase").getAsString().equals("preparing") || System.currentTimeMillis() > deadline) return status;
		}
	}

	/** Signs in at the API through the device page, as the browser would. */
	static SessionStore.Session signIn(String api, String name) throws Exception {
		// Device flow: start a device code, approve it through the device form under the given
		// name, then poll for the account and token.
		var device = json(send(post(api + "/api/device/start", "{}")).body());
		send(post(api + "/device", "code=" + device.get("userCode").getAsString() + "&lang=en&mode=login&name=" + name));
		var approved = json(send(post(api + "/api/device/poll", "{\"deviceCode\":\"" + device.get("deviceCode").getAsString() + "\"}")).body());
		return new SessionStore.Session(approved.getAsJsonObject("account").get("id").getAsString(), name, approved.get("token").getAsString());
	}

	/** The session file RENTENIX_SESSION_FILE names, for an approved session at api. */
	static JsonObject sessionFile(String api, SessionStore.Session approved) {
		var session = new JsonObject();
		session.addProperty("origin", api);
		session.addProperty("accountId", approved.accountId());
		session.addProperty("name", approved.name());
		session.addProperty("token", approved.token());
		return session;
	}

	private static JoinChallenge hello(Socket game) throws Exception {
		// HELLO carries the name (up to 16 characters) and the dashed offline UUID (up to 36).
		write(game, PacketFrames.HELLO, buffer -> buffer.writeUtf("Alex", 16).writeUtf(LiveIdentity.offlineUUID("Alex"), 36));
		var frame = read(game);
		assertEquals(PacketFrames.CUSTOM_PAYLOAD, frame.readVarInt());
		// The challenge arrives as a custom payload tagged with JoinChallenge's id, read with a
		// 256-character limit.
		assertEquals(JoinChallenge.TYPE.id().toString(), frame.readUtf(256));
		return JoinChallenge.CODEC.decode(frame);
	}

	private static void write(Socket game, int id, Consumer<FriendlyByteBuf> fields) throws Exception {
		var bytes = ByteBufUtil.getBytes(PacketFrames.frame(id, fields));
		var out = new DataOutputStream(game.getOutputStream());
		// Frames are prefixed with a 4-byte big-endian length, which read() mirrors.
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	private static FriendlyByteBuf read(Socket game) throws Exception {
		// A 10-second read timeout keeps a silent server from hanging the test.
		game.setSoTimeout(10_000);
		var in = new DataInputStream(game.getInputStream());
		var bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
	}

	private static HttpRequest.Builder post(String url, String body) {
		return HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// All requests share the one static HttpClient.
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
