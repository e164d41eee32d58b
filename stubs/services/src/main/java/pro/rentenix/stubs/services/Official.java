// Stand-in for Mojang's and Fabric's metadata and download hosts: the version manifest, the 26.2
// version JSON, the Fabric 0.19.5 profile, the libraries, a small asset index and the logging file,
// built at start from the stand-in jars and the local Maven repository.
package pro.rentenix.stubs.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static pro.rentenix.stubs.services.Services.json;

final class Official {
	static final String META = "piston-meta.mojang.com", DATA = "piston-data.mojang.com",
		LIBRARIES = "libraries.minecraft.net", RESOURCES = "resources.download.minecraft.net",
		FABRIC_META = "meta.fabricmc.net", FABRIC_MAVEN = "maven.fabricmc.net";
	static final List<String> HOSTS = List.of(META, DATA, LIBRARIES, RESOURCES, FABRIC_META, FABRIC_MAVEN);
	private static final String NETTY = "4.2.21.Final", ASM = "9.8";
	/** LWJGL entries also get their natives-linux and natives-linux-arm64 jars. */
	static final List<String> MINECRAFT_LIBRARIES = List.of(
		"org.lwjgl:lwjgl:3.4.1", "org.lwjgl:lwjgl-glfw:3.4.1", "org.lwjgl:lwjgl-opengl:3.4.1", "org.lwjgl:lwjgl-tinyfd:3.3.6",
		"net.java.dev.jna:jna:5.17.0", "org.joml:joml:1.10.8", "com.google.code.gson:gson:2.13.2",
		"com.google.guava:guava:33.5.0-jre", "com.google.guava:failureaccess:1.0.3",
		"io.netty:netty-common:" + NETTY, "io.netty:netty-buffer:" + NETTY, "io.netty:netty-resolver:" + NETTY,
		"io.netty:netty-transport:" + NETTY, "io.netty:netty-codec-base:" + NETTY, "io.netty:netty-transport-native-unix-common:" + NETTY,
		"io.netty:netty-transport-classes-epoll:" + NETTY, "io.netty:netty-transport-classes-kqueue:" + NETTY);
	static final List<String> FABRIC_LIBRARIES = List.of(
		"net.fabricmc:sponge-mixin:0.17.0+mixin.0.8.7", "org.ow2.asm:asm:" + ASM, "org.ow2.asm:asm-tree:" + ASM,
		"org.ow2.asm:asm-commons:" + ASM, "org.ow2.asm:asm-util:" + ASM, "org.ow2.asm:asm-analysis:" + ASM);

	/** Keyed by host name plus path. */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final String port;
	private final Path repository;
	private final List<Path> missing = new ArrayList<>();

	/**
	 * Throws with every missing file named when a stand-in jar or a library is not built or
	 * downloaded yet.
	 */
	Official(Path repoRoot, Path repository, int httpsPort) throws IOException {
		this.port = httpsPort == 443 ? "" : ":" + httpsPort;
		this.repository = repository;
		var client = read(repoRoot.resolve("stubs/minecraft/target/minecraft-client.jar"));
		var loader = read(repoRoot.resolve("stubs/fabric/target/fabric-loader.jar"));
		var libraries = new JsonArray();
		for (var coordinate : MINECRAFT_LIBRARIES) {
			libraries.add(library(coordinate, null));
			if (coordinate.startsWith("org.lwjgl:")) {
				libraries.add(library(coordinate + ":natives-linux", "x86_64"));
				libraries.add(library(coordinate + ":natives-linux-arm64", "arm64"));
			}
		}
		var fabricLibraries = new JsonArray();
		fabricLibraries.add(fabricLibrary("net.fabricmc:fabric-loader:0.19.5", loader));
		for (var coordinate : FABRIC_LIBRARIES) fabricLibraries.add(fabricLibrary(coordinate, read(jar(coordinate))));
		if (!missing.isEmpty()) throw new IOException("Official hosts not served; missing " + missing);

		var lang = bytes(json("menu.singleplayer", "Singleplayer", "menu.multiplayer", "Multiplayer",
			"menu.options", "Options...", "menu.quit", "Quit Game"));
		// The published en_us.json holds thousands of keys and the published pack.mcmeta is
		// fuller; these carry only four menu strings and a one-line description.
		var mcmeta = "{\"pack\":{\"description\":\"Minecraft assets\",\"pack_format\":80}}".getBytes(StandardCharsets.UTF_8);
		var objects = new JsonObject();
		objects.add("minecraft/lang/en_us.json", asset(lang));
		objects.add("pack.mcmeta", asset(mcmeta));
		// The published asset index lists thousands of objects; this one lists only the two above,
		// so totalSize is just the sum of their two lengths.
		var index = new JsonObject();
		index.add("objects", objects);
		var assetIndex = download(META, "/v1/packages/%s/26.2.json", bytes(index));
		assetIndex.addProperty("id", "26.2");
		assetIndex.addProperty("totalSize", lang.length + mcmeta.length);

		// The published client logging file writes events in an XML layout for launchers to read;
		// this one writes plain text lines to standard output.
		var logging = download(DATA, "/v1/objects/%s/client-26.2.xml", """
			<?xml version="1.0" encoding="UTF-8"?>
			<Configuration status="WARN">
			  <Appenders><Console name="SysOut" target="SYSTEM_OUT"><PatternLayout pattern="[%d{HH:mm:ss}] [%t/%level]: %msg%n"/></Console></Appenders>
			  <Loggers><Root level="info"><AppenderRef ref="SysOut"/></Root></Loggers>
			</Configuration>
			""".getBytes(StandardCharsets.UTF_8));
		logging.addProperty("id", "client-26.2.xml");
		var loggingClient = new JsonObject();
		loggingClient.addProperty("argument", "-Dlog4j.configurationFile=${path}");
		loggingClient.add("file", logging);
		loggingClient.addProperty("type", "log4j2-xml");
		var loggingObject = new JsonObject();
		loggingObject.add("client", loggingClient);

		// Published version JSON files also carry time, releaseTime, minimumLauncherVersion and
		// complianceLevel, which this one leaves out.
		var version = new JsonObject();
		version.addProperty("id", "26.2");
		version.addProperty("type", "release");
		version.addProperty("mainClass", "net.minecraft.client.main.Main");
		var java = new JsonObject();
		java.addProperty("component", "java-runtime-delta");
		java.addProperty("majorVersion", 25);
		version.add("javaVersion", java);
		var downloads = new JsonObject();
		downloads.add("client", download(DATA, "/v1/objects/%s/client.jar", client));
		version.add("downloads", downloads);
		version.add("libraries", libraries);
		version.add("assetIndex", assetIndex);
		version.addProperty("assets", "26.2");
		version.add("logging", loggingObject);
		version.add("arguments", json(
			"game", List.of("--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
				"--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
				"--accessToken", "${auth_access_token}", json("rules", List.of(json("action", "allow",
					"features", json("is_quick_play_multiplayer", true))), "value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}"))),
			"jvm", List.of("-Djava.library.path=${natives_directory}", "-cp", "${classpath}")));
		var versionFile = download(META, "/v1/packages/%s/26.2.json", bytes(version));

		// Published manifest entries also carry time and releaseTime, which this entry leaves out,
		// and this manifest lists only this one version.
		var entry = new JsonObject();
		entry.addProperty("id", "26.2");
		entry.addProperty("type", "release");
		entry.add("url", versionFile.get("url"));
		entry.add("sha1", versionFile.get("sha1"));
		entry.addProperty("complianceLevel", 1);
		var versions = new JsonArray();
		versions.add(entry);
		var latest = new JsonObject();
		latest.addProperty("release", "26.2");
		latest.addProperty("snapshot", "26.2");
		var manifest = new JsonObject();
		manifest.add("latest", latest);
		manifest.add("versions", versions);
		files.put(META + "/mc/game/version_manifest_v2.json", bytes(manifest));

		// Published Fabric profiles also carry time and releaseTime, which this one leaves out.
		var profile = new JsonObject();
		profile.addProperty("id", "fabric-loader-0.19.5-26.2");
		profile.addProperty("inheritsFrom", "26.2");
		profile.addProperty("type", "release");
		profile.addProperty("mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient");
		profile.add("arguments", json("game", List.of(), "jvm", List.of()));
		profile.add("libraries", fabricLibraries);
		files.put(FABRIC_META + "/v2/versions/loader/26.2/0.19.5/profile/json", bytes(profile));
	}

	/**
	 * A missing file is answered 404; "<file>.sha256" is the SHA-256 sidecar of any served file.
	 */
	byte[] get(String host, String path) {
		var bytes = files.get(host + path);
		if (bytes != null || !path.endsWith(".sha256")) return bytes;
		var base = files.get(host + path.substring(0, path.length() - 7));
		return base == null ? null : (hex("SHA-256", base) + "  " + path.substring(path.lastIndexOf('/') + 1, path.length() - 7) + "\n")
			.getBytes(StandardCharsets.UTF_8);
	}

	private JsonObject library(String coordinate, String arch) {
		var path = path(coordinate);
		var artifact = new JsonObject();
		artifact.addProperty("path", path);
		var bytes = read(repository.resolve(path));
		artifact.add("url", download(LIBRARIES, "/" + path, bytes).get("url"));
		artifact.addProperty("sha1", hex("SHA-1", bytes));
		artifact.addProperty("size", bytes.length);
		var downloads = new JsonObject();
		downloads.add("artifact", artifact);
		var library = new JsonObject();
		library.addProperty("name", coordinate);
		library.add("downloads", downloads);
		if (arch != null) library.add("rules", Services.GSON.toJsonTree(List.of(json("action", "allow",
			"os", json("name", "linux", "arch", arch)))));
		return library;
	}

	private JsonObject fabricLibrary(String coordinate, byte[] bytes) {
		var library = new JsonObject();
		library.addProperty("name", coordinate);
		library.addProperty("url", "https://" + FABRIC_MAVEN + port + "/");
		library.addProperty("sha256", hex("SHA-256", bytes));
		library.addProperty("size", bytes.length);
		files.put(FABRIC_MAVEN + "/" + path(coordinate), bytes);
		return library;
	}

	private JsonObject asset(byte[] bytes) {
		var hash = hex("SHA-1", bytes);
		files.put(RESOURCES + "/" + hash.substring(0, 2) + "/" + hash, bytes);
		var object = new JsonObject();
		object.addProperty("hash", hash);
		object.addProperty("size", bytes.length);
		return object;
	}

	/** Serves bytes at a path whose "%s" is the SHA-1, and describes them as {url, sha1, size}. */
	private JsonObject download(String host, String pattern, byte[] bytes) {
		var sha1 = hex("SHA-1", bytes);
		var path = pattern.formatted(sha1);
		files.put(host + path, bytes);
		var object = new JsonObject();
		object.addProperty("url", "https://" + host + port + path);
		object.addProperty("sha1", sha1);
		object.addProperty("size", bytes.length);
		return object;
	}

	private Path jar(String coordinate) {
		return repository.resolve(path(coordinate));
	}

	/** "g.h:a:v[:classifier]" becomes "g/h/a/v/a-v[-classifier].jar". */
	static String path(String coordinate) {
		var part = coordinate.split(":");
		return part[0].replace('.', '/') + "/" + part[1] + "/" + part[2] + "/" + part[1] + "-" + part[2]
			+ (part.length > 3 ? "-" + part[3] : "") + ".jar";
	}

	private byte[] read(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException missingFile) {
			missing.add(file);
			return new byte[0];
		}
	}

	static byte[] bytes(JsonObject json) {
		return Services.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
	}

	static String hex(String algorithm, byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
		} catch (NoSuchAlgorithmException error) {
			throw new IllegalStateException(error);
		}
	}
}
