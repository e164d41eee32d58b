/*
 * Checks how an official installation turns into a launch. OfficialInstaller.allowed evaluates
 * rule lists against the OS and a feature map. LaunchPlan.command builds the full java command
 * line, LaunchPlan.engine builds a plan record with classpath, mods folder and arguments, and
 * LaunchPlan.hostedCommand builds the command for the GameHost process. HostedClient.verify checks
 * a client jar's contents. The command tests share one fake Installation from installation() whose
 * paths lie under the temp directory and are never created.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class LaunchPlanTest {
	@TempDir Path dir;

	/**
	 * Parses text that must be a JSON object; PlayTest also uses it through a static import.
	 */
	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	@Test
	void allowedFollowsTheLastMatchingRule() {
		// Rules name the current OS, so the results hold on every platform.
		var os = OfficialInstaller.os();
		// An element without rules is allowed.
		assertTrue(OfficialInstaller.allowed(json("{}"), Map.of()));
		// The later disallow for this OS overrides the earlier allow.
		assertFalse(OfficialInstaller.allowed(json("{\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + os + "\"}}]}"), Map.of()));
		assertTrue(OfficialInstaller.allowed(json("{\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"elsewhere\"}}]}"), Map.of()));
		// With rules present and none matching, the element is refused.
		assertFalse(OfficialInstaller.allowed(json("{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"elsewhere\"}}]}"), Map.of()));
		var demo = json("{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}]}");
		// A feature rule matches only when the feature map sets it; an absent feature counts as
		// unset.
		assertFalse(OfficialInstaller.allowed(demo, Map.of()));
		assertTrue(OfficialInstaller.allowed(demo, Map.of("is_demo_user", true)));
	}

	private OfficialInstaller.Installation installation() {
		// Game arguments mix plain strings with rule-guarded entries: the quick-play pair is gated
		// on is_quick_play_multiplayer and --demo on is_demo_user.
		var minecraft = json("""
			{"assetIndex":{"id":"29"},"arguments":{"game":["--username","${auth_player_name}","--version","${version_name}",
			 "--gameDir","${game_directory}",
			 {"rules":[{"action":"allow","features":{"is_quick_play_multiplayer":true}}],"value":["--quickPlayMultiplayer","${quickPlayMultiplayer}"]},
			 {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}]}}""");
		var fabric = json("""
			{"mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient","arguments":{"jvm":["-DFabricMcEmu= net.minecraft.client.main.Main "]}}""");
		// The hosted classpath test expects only the first three of these (LWJGL, its natives and
		// JNA), in this order.
		var libraries = List.of(dir.resolve("lib/lwjgl-3.4.1.jar"), dir.resolve("lib/lwjgl-glfw-natives-linux.jar"),
			dir.resolve("lib/jna-5.17.0.jar"), dir.resolve("lib/gson-2.13.2.jar"), dir.resolve("lib/fabric-loader-0.19.5.jar"));
		return new OfficialInstaller.Installation(minecraft, fabric, libraries, dir.resolve("client.jar"),
			dir.resolve("assets"), dir.resolve("natives"), null);
	}

	@Test
	void commandSubstitutesGameArgumentsAndJoinsOnlyWithAServer() throws IOException {
		var game = dir.resolve("game").toString();
		// A server address turns on the quick-play feature, so its guarded pair is emitted; --demo
		// stays out because the demo feature is never set.
		var command = LaunchPlan.command(installation(), dir.resolve("game"), dir.resolve("profile"), "Steve", "play.example:25565", 2048);
		// Everything after the main class is a game argument, so the sublist after it must equal
		// the substituted game arguments exactly.
		var main = command.indexOf("net.fabricmc.loader.impl.launch.knot.KnotClient");
		assertEquals(List.of("--username", "Steve", "--version", "26.2", "--gameDir", game,
			"--quickPlayMultiplayer", "play.example:25565"), command.subList(main + 1, command.size()));
		assertTrue(command.contains("-Xmx2048M"));
		// Fabric's jvm argument, with its spaces kept intact as one element, lands among the JVM
		// options ahead of -cp.
		assertTrue(command.indexOf("-DFabricMcEmu= net.minecraft.client.main.Main ") < command.indexOf("-cp"));
		// The mods folder is the profile's mods directory, passed as a system property.
		assertTrue(command.contains("-Dfabric.modsFolder=" + dir.resolve("profile/mods")));
		var offline = LaunchPlan.command(installation(), dir.resolve("game"), dir.resolve("profile"), "Steve", null, 2048);
		// Reuses the main class index from the first command, since both share the same prefix;
		// without a server the quick-play pair is gone.
		assertEquals(List.of("--username", "Steve", "--version", "26.2", "--gameDir", game), offline.subList(main + 1, offline.size()));
	}

	@Test
	void engineCarriesTheClasspathModsAndArguments() throws IOException {
		var installation = installation();
		// The last argument is carried through as the plan's revision.
		var plan = LaunchPlan.engine(installation, dir.resolve("game"), dir.resolve("profile"), "Steve", 2048, 7);
		assertEquals(7, plan.revision());
		// The classpath is the installation's libraries in order, with the client jar last.
		assertEquals(installation.libraries(), plan.classpath().subList(0, 5));
		assertEquals(dir.resolve("client.jar"), plan.classpath().getLast());
		assertEquals(dir.resolve("profile/mods"), plan.modsDirectory());
		assertEquals(List.of("--username", "Steve", "--version", "26.2", "--gameDir", dir.resolve("game").toString()), plan.arguments());
	}

	@Test
	void hostedCommandRunsGameHostWithOnlyLwjglAndJna() {
		// Runs GameHost from runtime.jar with the plan file as its one program argument.
		var command = LaunchPlan.hostedCommand(installation(), dir.resolve("game"), dir.resolve("profile"), "Steve",
			2048, dir.resolve("runtime.jar"), dir.resolve("plan.json"));
		assertTrue(command.getFirst().endsWith("java"));
		// These JVM flags turn off multi-release jar lookup, the attach mechanism and dynamic
		// agent loading.
		assertTrue(command.containsAll(List.of("-Djdk.util.jar.enableMultiRelease=false",
			"-XX:+DisableAttachMechanism", "-XX:-EnableDynamicAgentLoading")));
		assertEquals(List.of("pro.rentenix.runtime.host.GameHost", dir.resolve("plan.json").toString()),
			command.subList(command.size() - 2, command.size()));
		// The classpath is runtime.jar followed only by the LWJGL and JNA libraries; gson and
		// fabric-loader are left out.
		assertEquals(String.join(File.pathSeparator, dir.resolve("runtime.jar").toString(), dir.resolve("lib/lwjgl-3.4.1.jar").toString(),
				dir.resolve("lib/lwjgl-glfw-natives-linux.jar").toString(), dir.resolve("lib/jna-5.17.0.jar").toString()),
			command.get(command.indexOf("-cp") + 1));
	}

	/**
	 * Writes a name-to-content map as a fresh zip; each call makes a new temp file, so the cases
	 * never overwrite each other.
	 */
	private Path jar(Map<String, String> entries) throws IOException {
		var jar = Files.createTempFile(dir, "client", ".jar");
		try (var zip = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (var entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	@Test
	void hostedClientNeedsTheModEntryPointMixinsAndHostClasses() throws IOException {
		// A valid descriptor has id rentenix, a client entrypoint RenteNixClient and the mixin
		// config.
		var descriptor = """
			{"id":"rentenix","entrypoints":{"client":["pro.rentenix.client.RenteNixClient"]},"mixins":["rentenix.mixins.json"]}""";
		// Copied into a LinkedHashMap because Map.of is immutable and each case removes or
		// replaces one entry.
		var complete = new LinkedHashMap<>(Map.of("fabric.mod.json", descriptor, "rentenix.mixins.json", "{}",
			"pro/rentenix/client/HostLink.class", "", "pro/rentenix/client/mixin/HostWindowMixin.class", ""));
		HostedClient.verify(jar(complete));
		// Removing any one of the four entries must make verification fail.
		for (var key : complete.keySet()) {
			var partial = new LinkedHashMap<>(complete);
			partial.remove(key);
			assertThrows(IOException.class, () -> HostedClient.verify(jar(partial)), key);
		}
		// A wrong id, a wrong client entrypoint, or a descriptor that is not an object each fail.
		for (var broken : List.of(descriptor.replace("\"rentenix\"", "\"other\""), descriptor.replace("RenteNixClient", "Other"), "[]")) {
			var partial = new LinkedHashMap<>(complete);
			partial.put("fabric.mod.json", broken);
			assertThrows(IOException.class, () -> HostedClient.verify(jar(partial)), broken);
		}
		// A jar that does not exist fails with IOException as well.
		assertThrows(IOException.class, () -> HostedClient.verify(dir.resolve("missing.jar")));
	}
}
