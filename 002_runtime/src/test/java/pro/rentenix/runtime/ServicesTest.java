/*
 * Runs the Supervisor end to end against a Services server started once for the class. One test
 * prepares every space and checks the download cache and launch plan; the others tamper with a
 * served file, import a device-login session, and publish newer or broken client cores. The
 * server, its API origin and an unreachable origin sit in static fields that every test shares, so
 * a test that changes what is served puts it back in a finally block. Supervisors are built
 * through supervisor(), which ScreenJobsTest also calls, and each is closed before another opens
 * on the same root.
 */
package pro.rentenix.runtime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import pro.rentenix.stubs.services.Services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static pro.rentenix.runtime.LaunchPlanTest.json;

/// The runtime against the stand-in services: the API on a free loopback port, the official hosts
/// on 443. Run by the services-test execution, whose JVM reads the hosts file and trust store
/// that Services.start writes.
class ServicesTest {
	/**
	 * Resolved against the module folder and made absolute so it stays valid as a --shell argument
	 * and as a Files.copy source whatever folder the runtime works in.
	 */
	static final Path SHELL = Path.of("../001_rentenix/target/rentenix-client.jar").toAbsolutePath().normalize();
	static Services services;
	/**
	 * api is the running server's origin; stopped is a loopback origin on a port that was free
	 * when start() ran and had nothing listening after it.
	 */
	static String api, stopped;

	@BeforeAll
	static void start() throws Exception {
		var hosts = System.getProperty("jdk.net.hosts.file");
		// The hosts file property is set only by that execution, so under any other run every test
		// here is skipped and services stays null.
		assumeTrue(hosts != null, "run by the services-test execution");
		// State goes into the hosts file's own folder, so the hosts file and trust store
		// Services.start writes are the ones this JVM was started to read.
		services = Services.start(0, 443, Path.of(".."), Path.of(hosts).getParent());
		api = "http://127.0.0.1:" + services.apiPort();
		// The socket is bound to get a free port and closed at once, so requests to stopped fail
		// to connect and exercise the no-API paths.
		try (var socket = new ServerSocket(0)) {
			stopped = "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	@AfterAll
	static void stop() {
		// Guards the case where the assumption in start() aborted before services was assigned.
		if (services != null) services.close();
	}

	@Test
	void prepareOnlyVerifiesAndStagesEverythingOnceThenReusesIt(@TempDir Path root) throws Throwable {
		var output = output(() -> prepare(root, api));
		assertTrue(output.lines().anyMatch(line -> line.startsWith("RENTENIX_PROGRESS ") && line.contains("RenteNix ready")), output);
		// Maps every cached file to its modification time, so the second prepare below can prove
		// that nothing was downloaded or rewritten.
		var cache = cache(root);
		assertTrue(cache.size() > 20);
		for (var file : cache.keySet()) {
			var digest = file.getParent();
			assertEquals(digest.getFileName().toString(), FilesStore.hash(file, digest.getParent().getFileName().toString().toUpperCase()));
		}
		var http = new JsonHttp(api);
		// Checks the staged profiles the way the runtime does, by revalidating each space's
		// profile folder against the manifest the API currently serves.
		var packs = new PacksStore(root, root.resolve("core/rentenix-client.jar"), new FilesStore(root, http));
		for (var space : http.object(api + "/api/game/spaces").getAsJsonArray("spaces")) {
			var id = space.getAsJsonObject().get("id").getAsString();
			var manifest = PackManifest.parse(http.object(api + "/api/game/spaces/" + id + "/manifest"), id, http);
			assertTrue(packs.valid(root.resolve("profiles").resolve(id).resolve(manifest.revision()), manifest), id);
		}
		var plan = json(Files.readString(root.resolve("launch-plan.json")));
		assertTrue(plan.get("launchPlanVerified").getAsBoolean());
		var command = plan.getAsJsonArray("command").asList().stream().map(value -> value.getAsString()).toList();
		assertTrue(command.contains("net.fabricmc.loader.impl.launch.knot.KnotClient"));
		// The startup space is industrial, so Knot's mods folder must lie inside that space's
		// profile.
		assertTrue(command.stream().anyMatch(argument -> argument.startsWith("-Dfabric.modsFolder=" + root.resolve("profiles/industrial"))), command.toString());
		prepare(root, api);
		// Equal maps mean the same files with the same times: the second run reused the verified
		// cache.
		assertEquals(cache, cache(root));
	}

	@Test
	void aTamperedFileIsRefusedAndWithoutTheApiTheBaseProfileStarts(@TempDir Path root) throws Throwable {
		var http = new JsonHttp(api);
		var file = PackManifest.parse(http.object(api + "/api/game/spaces/industrial/manifest"), "industrial", http).files().getFirst();
		// Keeps the real bytes so the shared server can be restored for the later tests.
		var original = send(HttpRequest.newBuilder(URI.create(file.url())));
		services.serve(file.url(), "tampered".getBytes(StandardCharsets.UTF_8));
		try {
			var refused = assertThrows(IOException.class, () -> prepare(root, api));
			assertEquals("Downloaded file does not match its SHA-256 digest: " + file.url(), refused.getMessage());
		} finally {
			// Restores the file even when the assertions fail, since the other tests download from
			// the same server.
			services.serve(file.url(), original);
		}
		// The same root is prepared again with no reachable API, after the refused download above.
		var output = output(() -> prepare(root, stopped));
		assertTrue(output.contains("RenteNix: Startup Space unavailable ("), output);
		// Without the API the launch plan falls back to the _base profile's mods folder.
		assertTrue(Files.readString(root.resolve("launch-plan.json")).contains("-Dfabric.modsFolder=" + root.resolve("profiles/_base/mods")));
	}

	@Test
	void aDeviceLoginIsImportedOnlyWithAVerifiedToken(@TempDir Path root) throws Throwable {
		var approved = PlayTest.signIn(api, "Steve");
		var session = PlayTest.sessionFile(api, approved);
		// Appending a character gives the session file a token that the API will not accept.
		session.addProperty("token", approved.token() + "x");
		try (var supervisor = supervisor(root.resolve("game"), api)) {
			var wrong = Files.writeString(root.resolve("wrong.json"), session.toString());
			assertTrue(output(() -> supervisor.importNativeSession(wrong)).contains("RenteNix: Native session unavailable"));
			// A refused import must leave no session file behind.
			assertFalse(Files.exists(supervisor.sessionFile));
			session.addProperty("token", approved.token());
			supervisor.importNativeSession(Files.writeString(root.resolve("session.json"), session.toString()));
			// The accepted session is written unchanged, field for field.
			assertEquals(session, json(Files.readString(supervisor.sessionFile)));
		}
	}

	@Test
	void aNewerPublishedCoreIsFetchedVerifiedAndUsedByTheNextStart(@TempDir Path root) throws Throwable {
		var newer = Files.copy(SHELL, root.resolve("newer.jar"));
		var broken = Files.copy(SHELL, root.resolve("broken.jar"));
		// Both jars are opened as zip file systems; closing them in this try writes the changes
		// back before the jars are published.
		try (var jar = FileSystems.newFileSystem(newer); var bad = FileSystems.newFileSystem(broken)) {
			// The extra entry makes the newer jar's bytes differ from SHELL, so the mismatch
			// checks below can tell which jar is in use.
			Files.writeString(jar.getPath("newer.txt"), "2");
			// Removing this class makes the jar unacceptable as a client core.
			Files.delete(bad.getPath("pro/rentenix/client/HostLink.class"));
		}
		services.client(newer);
		try (var supervisor = supervisor(root.resolve("game"), api)) {
			supervisor.refreshClient();
			assertEquals(root.resolve("game/core/rentenix-client.jar"), supervisor.packs.shell);
			// Files.mismatch returns -1 only when both files have the same bytes.
			assertEquals(-1, Files.mismatch(newer, supervisor.packs.shell));
			services.client(broken);
			assertTrue(output(supervisor::refreshClient).contains("RenteNix: Client update unavailable"));
			// The refused update leaves the previously fetched core in place.
			assertEquals(-1, Files.mismatch(newer, supervisor.packs.shell));
		} finally {
			services.client(SHELL);
		}
		try (var supervisor = supervisor(root.resolve("game"), stopped)) {
			supervisor.refreshClient();
			// With the API unreachable the next start keeps the core already fetched.
			assertEquals(-1, Files.mismatch(newer, supervisor.packs.shell));
		}
	}

	/**
	 * Builds the options for the game root, the built client jar and the API origin, then appends
	 * extra flags such as --prepare-only.
	 */
	static Supervisor supervisor(Path root, String origin, String... more) throws IOException {
		var arguments = new ArrayList<>(List.of("--root", root.toString(), "--shell", SHELL.toString(), "--api", origin));
		arguments.addAll(List.of(more));
		return new Supervisor(Main.Options.parse(arguments.toArray(String[]::new)));
	}

	private static void prepare(Path root, String origin) throws Exception {
		// The supervisor is closed after run so the root is free for the next supervisor on it,
		// since a second one on the same root is refused.
		try (var supervisor = supervisor(root, origin, "--prepare-only")) {
			supervisor.run();
		}
	}

	/** Every cached download with its modification time. */
	private static Map<Path, FileTime> cache(Path root) throws IOException {
		try (var files = Files.walk(root.resolve("cache"))) {
			var map = new HashMap<Path, FileTime>();
			for (var file : files.filter(Files::isRegularFile).toList()) map.put(file, Files.getLastModifiedTime(file));
			return map;
		}
	}

	/** Runs the action with System.out and System.err written into the returned text. */
	private static String output(Executable action) throws Throwable {
		var buffer = new ByteArrayOutputStream();
		// One auto-flushing stream takes both outputs, so lines arrive in the order they were
		// printed.
		PrintStream out = System.out, err = System.err, both = new PrintStream(buffer, true, StandardCharsets.UTF_8);
		System.setOut(both);
		System.setErr(both);
		try {
			action.execute();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Fetches a body over HTTP and fails the test on any status other than 200.
	 */
	private static byte[] send(HttpRequest.Builder request) throws Exception {
		try (var client = HttpClient.newHttpClient()) {
			var response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, response.statusCode());
			return response.body();
		}
	}
}
