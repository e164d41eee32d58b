/*
 * Tests the runtime entry point. Options.parse turns command-line flags into options, throws
 * IllegalArgumentException on any bad flag or value, and lets a later repeat of a flag replace the
 * earlier one. clean turns a message into one short line. LaunchSecurity refuses a JVM started
 * without hardening flags and strips risky variables from a child environment.
 */
package pro.rentenix.runtime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {
	@TempDir Path dir;

	private String shell() throws IOException {
		return Files.writeString(dir.resolve("client.jar"), "jar").toString();
	}

	@Test
	void optionErrorsAreIllegalArguments() throws IOException {
		var shell = shell();
		// Refused: an unknown language, memory of 100, a missing or directory shell, a flag
		// without its value, an unknown flag, and non-numeric memory.
		for (var args : new String[][] {{"--shell", shell, "--language", "xx"}, {"--shell", shell, "--memory", "100"},
			{"--shell", dir.resolve("missing.jar").toString()}, {"--shell", dir.toString()},
			{"--shell", shell, "--memory"}, {"--shell", shell, "--bogus"}, {"--shell", shell, "--memory", "lots"}})
			assertThrows(IllegalArgumentException.class, () -> Main.Options.parse(args), String.join(" ", args));
	}

	@Test
	void helpSkipsOnlyTheShellCheckAndRepeatsReplace() throws IOException {
		assertTrue(Main.Options.parse(new String[] {"--help"}).help());
		// Help still validates the other options given with it, so memory 100 is refused.
		assertThrows(IllegalArgumentException.class, () -> Main.Options.parse(new String[] {"-h", "--memory", "100"}));
		var options = Main.Options.parse(new String[] {"--shell", shell(), "--memory", "2048", "--memory", "3072",
			"--language", "vi", "--language", "en", "--api", "https://a.example", "--api", "https://b.example/"});
		assertEquals(3072, options.memory());
		assertEquals("en", options.language());
		// The trailing slash is stripped from the API.
		assertEquals("https://b.example", options.api());
	}

	@Test
	void cleanMakesOneShortLine() {
		// CR and LF each become a space and the tab one space; the 420-character input is cut to
		// 300.
		var cleaned = Main.clean("first\r\nsecond\tthird " + "x".repeat(400));
		assertEquals(300, cleaned.length());
		assertTrue(cleaned.startsWith("first  second third "));
		// Null yields a fixed fallback message.
		assertEquals("Runtime operation failed", Main.clean(null));
	}

	@Test
	void securityRefusesThisJvmAndSanitizesTheChildEnvironment() {
		// The test JVM runs without the hardening flags, so the check refuses it and its message
		// names -XX:+DisableAttachMechanism.
		var refused = assertThrows(IllegalStateException.class, LaunchSecurity::checkRuntimeInput);
		assertTrue(refused.getMessage().contains("-XX:+DisableAttachMechanism"));
		var environment = new HashMap<>(Map.of("PATH", "/bin", "JAVA_TOOL_OPTIONS", "-javaagent:x.jar",
			"JDK_JAVA_OPTIONS", "-Dx", "LD_PRELOAD", "x.so", "CLASSPATH", "x", "RENTENIX_CONTROL_TOKEN", "t",
			"RENTENIX_SMOKE_PAGES", "1"));
		// Edits the map in place, dropping JVM option, preload, classpath and control-token
		// variables while keeping PATH and RENTENIX_SMOKE_PAGES.
		LaunchSecurity.sanitizeEnvironment(environment);
		assertEquals(Map.of("PATH", "/bin", "RENTENIX_SMOKE_PAGES", "1"), environment);
	}
}
