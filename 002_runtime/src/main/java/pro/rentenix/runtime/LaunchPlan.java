/*
 * Three entry points share the helpers. command builds a standalone JVM command line, engine packs
 * the same classpath and game arguments into an EnginePlan, and hostedCommand builds a JVM that
 * runs only the host class over a plan file. Game arguments are read from the Minecraft and Fabric
 * metadata and filtered in arguments by OfficialInstaller's rules. substitute then fills each
 * placeholder from a fixed map of offline values. A placeholder missing from that map fails the
 * whole build with an IOException instead of passing through unfilled.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import pro.rentenix.runtime.host.EnginePlan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Builds the launch commands and engine plans from the verified installation:
/// the game arguments come from the official metadata with offline values.
final class LaunchPlan {
	/**
	 * This matches placeholders of letters and underscores, as in "${auth_player_name}", and
	 * captures the name.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z_]+)}");

	private LaunchPlan() {}

	/**
	 * The plain Fabric launch without the host; server, when not null, is joined at start.
	 */
	static List<String> command(OfficialInstaller.Installation installation, Path gameDir, Path profile,
		String name, String server, int memory) throws IOException {
		// The heap size is in megabytes, so a memory of 4096 gives "-Xmx4096M". The mods folder is
		// made absolute because the game runs in another directory.
		var command = new ArrayList<>(List.of(java(), "-Xmx" + memory + "M",
			"-Djava.library.path=" + installation.natives().resolve("java"),
			"-Dfabric.modsFolder=" + profile.resolve("mods").toAbsolutePath().normalize()));
		command.addAll(logging(installation));
		// Fabric's JVM arguments are evaluated with no features and must come before "-cp" and the
		// main class, because everything after the main class goes to the game.
		command.addAll(arguments(installation.fabric(), "jvm", Map.of()));
		command.addAll(List.of("-cp", String.join(File.pathSeparator, classpath(installation).stream().map(Path::toString).toList()),
			installation.fabric().get("mainClass").getAsString()));
		command.addAll(gameArguments(installation, gameDir, name, server));
		return command;
	}

	static EnginePlan engine(OfficialInstaller.Installation installation, Path gameDir, Path profile,
		String name, int memory, long revision) throws IOException {
		// The engine gets no server, so its arguments never contain the quick-play entry.
		return new EnginePlan(revision, classpath(installation), profile.resolve("mods"), gameDir,
			gameArguments(installation, gameDir, name, null));
	}

	/**
	 * The child JVM that runs GameHost over the plan file. It gets the runtime jar and the
	 * installed LWJGL and JNA libraries, which the host shares with every engine realm.
	 */
	static List<String> hostedCommand(OfficialInstaller.Installation installation, Path gameDir, Path profile,
		String name, int memory, Path runtimeJar, Path initialPlanFile) {
		var classpath = new ArrayList<String>();
		classpath.add(runtimeJar.toAbsolutePath().toString());
		// Only libraries whose file names start with "lwjgl" or "jna" join the runtime jar; every
		// other library stays out of the host's classpath.
		for (var library : installation.libraries()) {
			var file = library.getFileName().toString();
			if (file.startsWith("lwjgl") || file.startsWith("jna")) classpath.add(library.toString());
		}
		var command = new ArrayList<>(List.of(java(), "-Xmx" + memory + "M",
			"-XX:+DisableAttachMechanism", "-XX:-EnableDynamicAgentLoading",
			// LWJGL's FFM classes from its multi-release jar fail the host's callback checks.
			"-Djdk.util.jar.enableMultiRelease=false",
			"-Djava.library.path=" + installation.natives().resolve("java")));
		command.addAll(logging(installation));
		command.addAll(List.of("-cp", String.join(File.pathSeparator, classpath),
			"pro.rentenix.runtime.host.GameHost", initialPlanFile.toAbsolutePath().toString()));
		return command;
	}

	private static List<Path> classpath(OfficialInstaller.Installation installation) {
		var classpath = new ArrayList<>(installation.libraries());
		// The client jar goes last, after every library.
		classpath.add(installation.client());
		return classpath;
	}

	private static List<String> logging(OfficialInstaller.Installation installation) {
		// Without a logging config file, no logging argument is added.
		if (installation.logging() == null) return List.of();
		var argument = installation.minecraft().getAsJsonObject("logging").getAsJsonObject("client")
			.get("argument").getAsString();
		return List.of(argument.replace("${path}", installation.logging().toString()));
	}

	private static List<String> gameArguments(OfficialInstaller.Installation installation, Path gameDir,
		String name, String server) throws IOException {
		var minecraft = installation.minecraft();
		var values = new java.util.HashMap<String, String>();
		values.put("auth_player_name", name);
		values.put("version_name", OfficialInstaller.MINECRAFT);
		values.put("game_directory", gameDir.toAbsolutePath().normalize().toString());
		values.put("assets_root", installation.assets().toString());
		values.put("assets_index_name", minecraft.getAsJsonObject("assetIndex").get("id").getAsString());
		// The same name-based UUID the supervisor reports for the offline player.
		values.put("auth_uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
		values.put("auth_access_token", "0");
		values.put("clientid", "");
		values.put("auth_xuid", "");
		values.put("user_type", "legacy");
		values.put("version_type", minecraft.has("type") ? minecraft.get("type").getAsString() : "release");
		// The server value and the quick-play feature are set together. A metadata entry that uses
		// "${quickPlayMultiplayer}" is only allowed when the feature is on, and only then does the
		// map hold a value for it.
		if (server != null) values.put("quickPlayMultiplayer", server);
		var result = new ArrayList<String>();
		var features = Map.of("is_quick_play_multiplayer", server != null);
		// Minecraft's own game arguments come first, followed by Fabric's.
		for (var argument : arguments(minecraft, "game", features)) result.add(substitute(argument, values));
		for (var argument : arguments(installation.fabric(), "game", features)) result.add(substitute(argument, values));
		return result;
	}

	/**
	 * Plain strings and the values of entries whose rules allow them on this system.
	 */
	private static List<String> arguments(JsonObject metadata, String kind, Map<String, Boolean> features) {
		var result = new ArrayList<String>();
		if (!metadata.has("arguments") || !metadata.getAsJsonObject("arguments").has(kind)) return result;
		for (JsonElement element : metadata.getAsJsonObject("arguments").getAsJsonArray(kind)) {
			// Plain strings are always kept; only object entries are filtered by rules.
			if (element.isJsonPrimitive()) {
				result.add(element.getAsString());
				continue;
			}
			var entry = element.getAsJsonObject();
			if (!OfficialInstaller.allowed(entry, features)) continue;
			var value = entry.get("value");
			// A rule entry's value may be a single string or an array of strings; each item
			// becomes its own argument.
			if (value.isJsonArray()) value.getAsJsonArray().forEach(item -> result.add(item.getAsString()));
			else result.add(value.getAsString());
		}
		return result;
	}

	private static String substitute(String argument, Map<String, String> values) throws IOException {
		Matcher matcher = PLACEHOLDER.matcher(argument);
		var result = new StringBuilder();
		while (matcher.find()) {
			var value = values.get(matcher.group(1));
			if (value == null) throw new IOException("Unsupported launch argument " + matcher.group());
			// quoteReplacement keeps "$" or "\" in a value, such as in a directory path, from
			// being read as group references. "--gameDir ${game_directory}" becomes "--gameDir"
			// followed by the literal path.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		return matcher.appendTail(result).toString();
	}

	private static String java() {
		// This uses the java binary of the JVM that is running now, named "java.exe" on Windows.
		return Path.of(System.getProperty("java.home"), "bin",
			OfficialInstaller.os().equals("windows") ? "java.exe" : "java").toString();
	}
}
