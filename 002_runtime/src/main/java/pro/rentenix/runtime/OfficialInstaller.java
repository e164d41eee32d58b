/*
 * Builds a local client installation. It finds the fixed Minecraft version in the official
 * manifest and fetches that version JSON checked by its SHA-1. It then fetches the Fabric loader
 * profile and downloads every allowed library, matching native classifier, Fabric library, asset
 * object and logging file through FilesStore.verified, which takes a URL, digest algorithm, digest
 * and a size or -1. Natives are unpacked from all collected jars into one folder, and assets are
 * fetched on a 12-thread pool. Progress is reported as a label plus a fraction. The static os()
 * mapping is also used by Main.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Downloads and verifies the official Minecraft and Fabric metadata and every
/// runtime artifact they reference: client, libraries, natives, assets and logging.
final class OfficialInstaller {
	final Path root;
	final FilesStore files;
	final JsonHttp http;
	/**
	 * Receives a label and a fraction: 0 at start, 0.1 or 0.2 per artifact, 0.25 to 0.95 during
	 * assets, and 1 at the end.
	 */
	final BiConsumer<String, Double> progress;

	OfficialInstaller(Path root, FilesStore files, JsonHttp http, BiConsumer<String, Double> progress) {
		this.root = root; this.files = files; this.http = http; this.progress = progress;
	}

	record Installation(
		JsonObject minecraft, JsonObject fabric, List<Path> libraries, Path client,
		Path assets, Path natives, Path logging) {}

	Installation install() throws IOException, InterruptedException {
		progress.accept("Minecraft 26.2", 0D);
		var metadata = root.resolve("metadata");
		Files.createDirectories(metadata);
		var manifest = http.object("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
		JsonObject version = null;
		// Scans every entry and keeps the last one whose id equals MINECRAFT; finding none means
		// the manifest lacks that version.
		for (var value : manifest.getAsJsonArray("versions")) {
			var item = value.getAsJsonObject();
			if (item.get("id").getAsString().equals(MINECRAFT)) version = item;
		}
		if (version == null) throw new IOException("Minecraft version is missing from official metadata");
		// The manifest carries the version JSON's SHA-1, so the file is verified before parsing;
		// -1 passes no expected size.
		var versionJson = files.verified(version.get("url").getAsString(), "SHA-1", version.get("sha1").getAsString(), -1);
		var minecraft = JsonParser.parseString(Files.readString(versionJson)).getAsJsonObject();
		if (!minecraft.get("id").getAsString().equals(MINECRAFT)
			|| minecraft.getAsJsonObject("javaVersion").get("majorVersion").getAsInt() != 25) {
			throw new IOException("Unexpected Minecraft runtime metadata");
		}
		var fabric = http.object("https://meta.fabricmc.net/v2/versions/loader/26.2/0.19.5/profile/json");
		if (!fabric.get("inheritsFrom").getAsString().equals(MINECRAFT)
			|| !fabric.get("mainClass").getAsString().equals("net.fabricmc.loader.impl.launch.knot.KnotClient")) {
			throw new IOException("Unexpected Fabric runtime metadata");
		}
		// Both profiles are saved before any artifact download, so they are on disk even if a
		// later step fails.
		FilesStore.write(metadata.resolve("minecraft.json"), JsonHttp.GSON.toJson(minecraft), false);
		FilesStore.write(metadata.resolve("fabric.json"), JsonHttp.GSON.toJson(fabric), false);
		var clientDownload = minecraft.getAsJsonObject("downloads").getAsJsonObject("client");
		var client = artifact(clientDownload, "Minecraft client");
		var libraries = new ArrayList<Path>();
		for (JsonElement rawLibrary : minecraft.getAsJsonArray("libraries")) {
			var library = rawLibrary.getAsJsonObject();
			// An empty feature map is passed, so any rule that requires a feature to be true never
			// matches.
			if (!allowed(library, Map.of())) continue;
			JsonObject downloads = library.getAsJsonObject("downloads");
			if (downloads != null && downloads.has("artifact")) {
				libraries.add(artifact(downloads.getAsJsonObject("artifact"), library.get("name").getAsString()));
			}
			if (library.has("natives")) {
				var natives = library.getAsJsonObject("natives");
				var key = os();
				if (natives.has(key) && downloads != null && downloads.has("classifiers")) {
					// ${arch} becomes 64 when os.arch contains "64" (amd64, aarch64), otherwise
					// 32. The classifier is downloaded only if the library lists it.
					var classifier = natives.get(key).getAsString()
						.replace("${arch}", System.getProperty("os.arch").contains("64") ? "64" : "32");
					var classifiers = downloads.getAsJsonObject("classifiers");
					if (classifiers.has(classifier)) {
						libraries.add(artifact(classifiers.getAsJsonObject(classifier), "Native runtime"));
					}
				}
			}
		}
		for (JsonElement rawLibrary : fabric.getAsJsonArray("libraries")) {
			var library = rawLibrary.getAsJsonObject();
			var coordinate = library.get("name").getAsString();
			var descriptor = coordinate.split(":");
			// Only group:name:version is accepted. For example, a.b:c:1.0 becomes
			// a/b/c/1.0/c-1.0.jar, appended directly to the library's url. Coordinates with a
			// fourth classifier part are rejected.
			if (descriptor.length != 3) throw new IOException("Unsupported Fabric library coordinate");
			var relative = descriptor[0].replace('.', '/') + "/" + descriptor[1] + "/"
				+ descriptor[2] + "/" + descriptor[1] + "-" + descriptor[2] + ".jar";
			var url = library.get("url").getAsString() + relative;
			// Uses the inline sha256 when present; otherwise it reads the digest from the .sha256
			// file next to the jar.
			var digest = library.has("sha256") ? library.get("sha256").getAsString()
				: http.digestSidecar(url + ".sha256");
			progress.accept(coordinate, 0.2D);
			libraries.add(files.verified(url, "SHA-256", digest,
				library.has("size") ? library.get("size").getAsLong() : -1));
		}
		// One folder per OS and architecture, e.g. natives/linux-x86_64. Every collected jar is
		// scanned, not only native classifiers.
		var natives = root.resolve("natives").resolve(os() + "-" + arch());
		Files.createDirectories(natives.resolve("java"));
		for (var library : libraries) extractNatives(library, natives.resolve("java"));
		var assetIndexDownload = minecraft.getAsJsonObject("assetIndex");
		var assets = root.resolve("assets");
		// The verified index download is copied to indexes/<id>.json and also parsed directly for
		// its object list.
		var index = assets.resolve("indexes").resolve(assetIndexDownload.get("id").getAsString() + ".json");
		var indexFile = artifact(assetIndexDownload, "Minecraft assets");
		FilesStore.copy(indexFile, index);
		var objects = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject()
			.getAsJsonObject("objects");
		var assetDownloads = objects.entrySet().stream()
			.map(value -> value.getValue().getAsJsonObject()).toList();
		// Closing the pool at the end of try-with-resources waits for submitted tasks to finish.
		try (var threads = Executors.newFixedThreadPool(12)) {
			var futures = new ArrayList<Future<?>>();
			var complete = new AtomicInteger();
			for (var asset : assetDownloads) {
				futures.add(threads.submit(() -> {
					try {
						var hash = asset.get("hash").getAsString();
						// Objects are addressed by the first two hex characters and then the full
						// hash, e.g. hash ab12… maps to ab/ab12…, both on the server and under
						// assets/objects.
						var source = files.verified("https://resources.download.minecraft.net/"
							+ hash.substring(0, 2) + "/" + hash, "SHA-1", hash, asset.get("size").getAsLong());
						var destination = assets.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
						// Copies only when the destination is missing or fails the hash and size
						// check, so reruns leave intact objects alone.
						if (!FilesStore.matches(destination, "SHA-1", hash, asset.get("size").getAsLong())) {
							FilesStore.copy(source, destination);
						}
						int finished = complete.incrementAndGet();
						// Reports on every 25th completion and on the last one. For example, 500
						// of 1000 assets gives 0.25 + 0.70 × 0.5 = 0.60.
						if (finished % 25 == 0 || finished == assetDownloads.size()) {
							progress.accept("Minecraft assets", 0.25D + 0.70D * finished / assetDownloads.size());
						}
					} catch (IOException | InterruptedException error) {
						// The task is a Runnable and cannot throw checked exceptions; the
						// unwrapping below restores the original cause.
						throw new CompletionException(error);
					}
				}));
			}
			try {
				// Waits in submission order. The first failure cancels every future, interrupting
				// running tasks, and its cause is unwrapped from both ExecutionException and
				// CompletionException.
				for (var future : futures) future.get();
			} catch (ExecutionException error) {
				futures.forEach(future -> future.cancel(true));
				var cause = error.getCause();
				if (cause instanceof CompletionException wrapped) cause = wrapped.getCause();
				throw new IOException("Unable to verify Minecraft assets", cause);
			}
		}
		Path loggingFile = null;
		if (minecraft.has("logging")) {
			var logging = minecraft.getAsJsonObject("logging").getAsJsonObject("client");
			// Stored under metadata by its file id; loggingFile stays null when the version has no
			// logging entry.
			loggingFile = root.resolve("metadata").resolve(logging.getAsJsonObject("file").get("id").getAsString());
			FilesStore.copy(artifact(logging.getAsJsonObject("file"), "Logging configuration"), loggingFile);
		}
		progress.accept("Minecraft ready", 1D);
		// Library order is Minecraft libraries with their natives, then Fabric libraries, in an
		// unmodifiable copy.
		return new Installation(minecraft, fabric, List.copyOf(libraries), client, assets, natives, loggingFile);
	}

	/**
	 * Handles any download entry with url, sha1 and an optional size; the label only feeds
	 * progress at fraction 0.1.
	 */
	private Path artifact(JsonObject object, String label) throws IOException, InterruptedException {
		progress.accept(label, 0.1D);
		return files.verified(object.get("url").getAsString(), "SHA-1", object.get("sha1").getAsString(),
			object.has("size") ? object.get("size").getAsLong() : -1);
	}

	/**
	 * Evaluates rules in order, and the last matching rule wins: the result starts as disallowed,
	 * and each rule whose os and feature conditions all hold sets it to its action. An object with
	 * no rules is allowed. Example: [allow, disallow when os name is osx] yields false on macOS
	 * and true elsewhere.
	 */
	static boolean allowed(JsonObject object, Map<String, Boolean> features) {
		if (!object.has("rules")) return true;
		boolean allowed = false;
		for (JsonElement rawRule : object.getAsJsonArray("rules")) {
			var rule = rawRule.getAsJsonObject();
			boolean match = true;
			if (rule.has("os")) {
				var os = rule.getAsJsonObject("os");
				if (os.has("name") && !os.get("name").getAsString().equals(os())) match = false;
				// The arch pattern is a full regex match tried against both raw os.arch and
				// arch(), so a pattern x86_64 also matches amd64.
				if (os.has("arch") && !System.getProperty("os.arch").matches(os.get("arch").getAsString())
					&& !arch().matches(os.get("arch").getAsString())) match = false;
				if (os.has("version") && !System.getProperty("os.version").matches(os.get("version").getAsString())) match = false;
				if (os.has("versionRange")) {
					var range = os.getAsJsonObject("versionRange");
					var version = System.getProperty("os.version");
					// Inclusive range: a version below min or above max fails the rule.
					if (range.has("min") && compareVersion(version, range.get("min").getAsString()) < 0) match = false;
					else if (range.has("max") && compareVersion(version, range.get("max").getAsString()) > 0) match = false;
				}
			}
			if (rule.has("features")) {
				for (var feature : rule.getAsJsonObject("features").entrySet()) {
					if (features.getOrDefault(feature.getKey(), Boolean.FALSE) != feature.getValue().getAsBoolean()) {
						match = false;
					}
				}
			}
			if (match) allowed = rule.get("action").getAsString().equals("allow");
		}
		return allowed;
	}

	static String os() {
		String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		// Any name containing mac maps to osx, and any other name containing win maps to windows;
		// all remaining names map to linux.
		return name.contains("mac") ? "osx" : name.contains("win") ? "windows" : "linux";
	}

	static String arch() {
		String value = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
		// Maps aarch64 to arm64 and amd64 to x86_64; other values pass through lowercased.
		return value.equals("aarch64") ? "arm64" : value.equals("amd64") ? "x86_64" : value;
	}

	/**
	 * Compares dot-separated numbers, treating missing parts as 0 and cutting each part at its
	 * first non-digit. For example, 10.15.7 vs 10.16 compares 15 < 16 and returns negative, while
	 * 6.1-rc vs 6.1.0 compares equal.
	 */
	private static int compareVersion(String left, String right) {
		var a = left.split("\\.");
		var b = right.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].replaceAll("[^0-9].*", "")) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].replaceAll("[^0-9].*", "")) : 0;
			if (x != y) return Integer.compare(x, y);
		}
		return 0;
	}

	static final String MINECRAFT = "26.2", FABRIC = "0.19.5";

	/**
	 * Streams the jar and extracts only files ending in .dll, .dylib, .so or .so.N, such as
	 * libx.so.1. Each is written flat under its last name component. A name with characters
	 * outside letters, digits, underscore, dot and hyphen throws, leaving earlier extractions in
	 * place. Each entry goes to a temp file in the target folder and is then moved, and the temp
	 * is deleted in finally.
	 */
	static void extractNatives(Path jar, Path directory) throws IOException {
		try (var zip = new ZipInputStream(Files.newInputStream(jar))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory() || !entry.getName().matches(".*\\.(?:dll|dylib|so(?:\\.[0-9]+)?)")) continue;
				var name = Path.of(entry.getName()).getFileName().toString();
				if (!name.matches("[A-Za-z0-9_.-]+")) throw new IOException("Unsafe native archive entry");
				var destination = directory.resolve(name);
				var temporary = Files.createTempFile(directory, ".native-", ".tmp");
				try {
					// Copying from the ZipInputStream reads only the current entry's bytes.
					Files.copy(zip, temporary, StandardCopyOption.REPLACE_EXISTING);
					FilesStore.move(temporary, destination);
				} finally {
					Files.deleteIfExists(temporary);
				}
			}
		}
	}
}
