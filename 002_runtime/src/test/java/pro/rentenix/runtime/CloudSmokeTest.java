package pro.rentenix.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.rentenix.stubs.services.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/// The packaged runtime's --cloud-smoke run on a display, signed in, against the stand-in services.
/// Run after packaging by the hosted-test execution.
class CloudSmokeTest {
	@Test
	void theSmokeTourCapturesTheChosenPageAtTheMenuScaleAndTheRuntimeExits(@TempDir Path dir) throws Exception {
		var jar = Path.of("target/rentenix-runtime.jar").toAbsolutePath();
		assumeTrue(Files.isRegularFile(jar) && System.getenv("DISPLAY") != null, "packaged runtime and a display");
		try (var services = Services.start(0, 443, Path.of(".."), dir.resolve("state"))) {
			var api = "http://127.0.0.1:" + services.apiPort();
			// Signed in the way a browser approves the device code.
			var approved = PlayTest.signIn(api, "Steve");
			var session = new JsonObject();
			session.addProperty("origin", api);
			session.addProperty("accountId", approved.accountId());
			session.addProperty("name", "Steve");
			session.addProperty("token", approved.token());
			Files.writeString(dir.resolve("session.json"), session.toString());
			var root = dir.resolve("root");
			var preferences = Files.createDirectories(root.resolve("instances/industrial/config/rentenix"));
			Files.writeString(preferences.resolve("preferences.json"), "{\"menuScale\":2}");
			var runtime = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-XX:+DisableAttachMechanism", "-XX:-EnableDynamicAgentLoading",
				"-Djdk.net.hosts.file=" + services.hostsFile(), "-Djavax.net.ssl.trustStore=" + services.trustStore(),
				"-jar", jar.toString(), "--shell", ServicesTest.SHELL.toString(), "--api", api, "--root", root.toString(), "--cloud-smoke")
				.redirectErrorStream(true).redirectOutput(dir.resolve("runtime.log").toFile());
			runtime.environment().put("RENTENIX_SESSION_FILE", dir.resolve("session.json").toString());
			runtime.environment().put("RENTENIX_SMOKE_PAGES", "settings");
			var process = runtime.start();
			try {
				assertTrue(process.waitFor(150, TimeUnit.SECONDS), "smoke run over time");
			} finally {
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
			}
			var smoke = root.resolve("smoke");
			assertEquals(0, process.exitValue(), () -> HostedGameTest.read(dir.resolve("runtime.log")) + HostedGameTest.read(smoke.resolve("failed.txt")));
			// Only the page the variable names, captured from a rendered frame.
			assertTrue(Files.size(smoke.resolve("settings.png")) > 0 && Files.exists(smoke.resolve("complete.txt")));
			assertFalse(Files.exists(smoke.resolve("spaces.png")));
			var window = JsonParser.parseString(Files.readString(smoke.resolve("window.json"))).getAsJsonObject();
			int largest = Math.min(window.get("framebufferWidth").getAsInt() / 640, window.get("framebufferHeight").getAsInt() / 400);
			assertEquals(Math.clamp(largest, 1, 2), window.get("guiScale").getAsInt(), window.toString());
		}
	}
}
