/*
 * All three tests share one set of services started beforehand and one static temporary directory.
 * They skip themselves when the packaged jar or a display is missing, and the two window tests
 * also when xdotool is missing. Each test starts the runtime through runtime, which points name
 * lookup and TLS trust at the services, then waits for a window or an exit. Every test force-kills
 * the process tree in a finally block. xdotool finds and clicks windows, and exec turns its
 * failures into an empty string.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.rentenix.stubs.services.Services;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/// The packaged runtime as a user starts it, on a display, against the stand-in services: the
/// hosted game and the plain launch command, each ended by the mod's close button, and the signed-in
/// --cloud-smoke run. Run after packaging by the hosted-test execution.
class HostedGameTest {
	/**
	 * The jar is resolved against the working directory, so the tests expect to run from the
	 * module directory after packaging.
	 */
	static final Path JAR = Path.of("target/rentenix-runtime.jar").toAbsolutePath();
	/**
	 * This directory is static, so the first two tests share the same "root" under it.
	 */
	@TempDir static Path dir;
	static Services services;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(Files.isRegularFile(JAR), "packaged runtime");
		assumeTrue(System.getenv("DISPLAY") != null, "a display");
		services = Services.start(0, 443, Path.of(".."), dir.resolve("state"));
	}

	@AfterAll
	static void stop() {
		// services stays null when an assumption skipped the setup.
		if (services != null) services.close();
	}

	@Test
	void theRuntimeStartsTheHostedGameWithTheSignInPageAndItsCloseButtonEndsItCleanly() throws Exception {
		// exec returns "" when xdotool is missing or fails, so the test is skipped rather than
		// failed.
		assumeTrue(!exec("xdotool", "getdisplaygeometry").isEmpty(), "xdotool");
		var root = dir.resolve("root");
		var runtime = runtime(root, "--language", "en").redirectOutput(dir.resolve("runtime.log").toFile()).start();
		String token;
		try {
			var host = runtime.children().findFirst();
			// The runtime's first child is the host JVM. It is polled every 200 ms for up to 120
			// seconds, and orElseThrow below fails the test if none appears.
			for (long deadline = System.nanoTime() + 120_000_000_000L; host.isEmpty() && System.nanoTime() < deadline; Thread.sleep(200))
				host = runtime.children().findFirst();
			var window = window(host.orElseThrow().pid());
			var environment = new java.util.HashMap<String, String>();
			// The host's environment is read from /proc as NUL-separated "key=value" entries,
			// split at the first "=" so values may contain "=".
			for (var entry : Files.readString(Path.of("/proc/" + host.get().pid() + "/environ")).split("\0"))
				if (entry.contains("=")) environment.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
			token = environment.get("RENTENIX_CONTROL_TOKEN");
			var status = HttpRequest.newBuilder(URI.create(environment.get("RENTENIX_CONTROL_URL") + "/status"))
				.header("Authorization", "Bearer " + token).build();
			try (var http = HttpClient.newHttpClient()) {
				var ready = "";
				// The status endpoint is polled every 200 ms for up to 60 seconds, until the
				// engine reports ready.
				for (long deadline = System.nanoTime() + 60_000_000_000L; !ready.contains("\"engineReady\":true") && System.nanoTime() < deadline; Thread.sleep(200))
					ready = http.send(status, HttpResponse.BodyHandlers.ofString()).body();
				assertTrue(ready.contains("\"hostRegistered\":true") && ready.contains("\"engineReady\":true"), ready);
			}
			// Exit code 0 shows that the close button ended the runtime normally.
			assertEquals(0, close(window, runtime));
		} finally {
			kill(runtime);
		}
		assertTrue(Files.readString(dir.resolve("runtime.log")).contains("RENTENIX_GAME_STARTED"));
		var log = Files.readString(root.resolve("game.log"));
		assertTrue(log.contains("RENTENIX_HOST_WINDOW ") && log.contains("RENTENIX_ENGINE_BEGIN 1 1 ") && log.contains("RENTENIX_ENGINE_END 1 "), log);
		// The control token must never reach the game log, and neither may worker or mixin log
		// lines.
		assertFalse(log.contains(token) || log.contains("RENTENIX_ENGINE_WORKERS") || log.contains("[mixin/"), log);
	}

	@Test
	void thePlainLaunchCommandStartsTheGameWithTheMod() throws Exception {
		assumeTrue(!exec("xdotool", "getdisplaygeometry").isEmpty(), "xdotool");
		var root = dir.resolve("root");
		// "--prepare-only" writes launch-plan.json and exits, so the plain command can be run
		// without the runtime.
		var prepare = runtime(root, "--prepare-only", "--language", "en").redirectOutput(dir.resolve("prepare.log").toFile()).start();
		assertTrue(prepare.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, prepare.exitValue(), () -> read(dir.resolve("prepare.log")));
		var command = JsonParser.parseString(Files.readString(root.resolve("launch-plan.json"))).getAsJsonObject()
			.getAsJsonArray("command").asList().stream().map(value -> value.getAsString()).toList();
		var game = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve("plain.log").toFile()).start();
		try {
			// The plain game has to reach the same screen and close with code 0 through the mod's
			// button.
			assertEquals(0, close(window(game.pid()), game), () -> read(dir.resolve("plain.log")));
		} finally {
			kill(game);
		}
	}

	@Test
	void theSmokeTourCapturesTheChosenPageAtTheMenuScaleAndTheRuntimeExits() throws Exception {
		var api = "http://127.0.0.1:" + services.apiPort();
		// Signed in the way a browser approves the device code.
		var session = Files.writeString(dir.resolve("session.json"), PlayTest.sessionFile(api, PlayTest.signIn(api, "Steve")).toString());
		var root = dir.resolve("smoke-root");
		var preferences = Files.createDirectories(root.resolve("instances/industrial/config/rentenix"));
		// The preference asks for menu scale 2; the check at the end shows how the window size
		// limits it.
		Files.writeString(preferences.resolve("preferences.json"), "{\"menuScale\":2}");
		var runtime = runtime(root, "--cloud-smoke").redirectOutput(dir.resolve("smoke.log").toFile());
		runtime.environment().put("RENTENIX_SESSION_FILE", session.toString());
		// RENTENIX_SMOKE_PAGES is one of the variables LaunchSecurity passes through, so it
		// reaches the client; "settings" picks the single page to capture.
		runtime.environment().put("RENTENIX_SMOKE_PAGES", "settings");
		var process = runtime.start();
		try {
			assertTrue(process.waitFor(150, TimeUnit.SECONDS), "smoke run over time");
		} finally {
			kill(process);
		}
		var smoke = root.resolve("smoke");
		// On failure, the message carries the runtime log and the smoke failure file, each empty
		// if missing.
		assertEquals(0, process.exitValue(), () -> read(dir.resolve("smoke.log")) + read(smoke.resolve("failed.txt")));
		// Only the page the variable names, captured from a rendered frame.
		assertTrue(Files.size(smoke.resolve("settings.png")) > 0 && Files.exists(smoke.resolve("complete.txt")));
		assertFalse(Files.exists(smoke.resolve("spaces.png")));
		var window = JsonParser.parseString(Files.readString(smoke.resolve("window.json"))).getAsJsonObject();
		// Each scale step needs 640 by 400 framebuffer pixels. For 1920x1080, that gives min(3, 2)
		// = 2, clamped to 2; for 1280x720, it gives min(2, 1) = 1.
		int largest = Math.min(window.get("framebufferWidth").getAsInt() / 640, window.get("framebufferHeight").getAsInt() / 400);
		assertEquals(Math.clamp(largest, 1, 2), window.get("guiScale").getAsInt(), window.toString());
	}

	private static ProcessBuilder runtime(Path root, String... more) {
		// LaunchSecurity refuses to start without the two attach flags. The hosts file and trust
		// store send name lookups and TLS to the services.
		var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-XX:+DisableAttachMechanism", "-XX:-EnableDynamicAgentLoading",
			"-Djdk.net.hosts.file=" + services.hostsFile(), "-Djavax.net.ssl.trustStore=" + services.trustStore(),
			"-jar", JAR.toString(), "--shell", ServicesTest.SHELL.toString(),
			"--api", "http://127.0.0.1:" + services.apiPort(), "--root", root.toString()));
		command.addAll(List.of(more));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** Ends the process and the game it started. */
	private static void kill(Process process) {
		// Descendants are killed first, so the game outlives neither the runtime nor this test.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	/** The game's window once RenteNixScreen, put in place of the title screen by GuiMixin, names it. */
	private static String window(long pid) throws Exception {
		// "--sync" waits until a window with exactly that title exists; exec's one-minute limit
		// bounds the wait.
		var found = exec("xdotool", "search", "--sync", "--pid", String.valueOf(pid), "--name", "^Rentenix$");
		assertFalse(found.isEmpty(), "no Rentenix window of " + pid);
		return found.lines().findFirst().orElseThrow();
	}

	/**
	 * Clicks the mod's close button (32x28 GUI pixels ending 12 from the right, GUI scale 1 at this
	 * window size) until the process ends, and returns its exit code.
	 */
	private static int close(String window, Process process) throws Exception {
		// The width is taken from the "WIDTH=" line of the shell-style output.
		var width = Integer.parseInt(exec("xdotool", "getwindowgeometry", "--shell", window).replaceAll("(?s).*WIDTH=(\\d+).*", "$1"));
		for (int attempt = 0; attempt < 30; attempt++) {
			// At GUI scale 1, the 32-pixel button ending 12 from the right spans width-44 to
			// width-12, so width-28 is its horizontal center.
			exec("xdotool", "mousemove", "--window", window, String.valueOf(width - 28), "20", "click", "1");
			// There are up to 30 clicks, each followed by a 2-second wait, about a minute in
			// total.
			if (process.waitFor(2, TimeUnit.SECONDS)) return process.exitValue();
		}
		// fail has a generic return type, so its result can be returned as the int.
		return fail("the close button did not end the game");
	}

	/** The command's output, or "" when it fails or runs over a minute. */
	private static String exec(String... command) throws Exception {
		Process process;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
		} catch (java.io.IOException missing) {
			return "";
		}
		// The output is a few lines, so it waits in the pipe until the command ends.
		if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
		// A command that is still alive after being destroyed, or one that exited nonzero, yields
		// "".
		return process.isAlive() || process.exitValue() != 0 ? "" : new String(process.getInputStream().readAllBytes()).trim();
	}

	/**
	 * A missing log reads as "", so the assertion messages above can always be built.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException missing) {
			return "";
		}
	}
}
