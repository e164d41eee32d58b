/*
 * Exercises the pack pipeline. PackManifest.parse validates a Space's manifest for the expected
 * space id. PacksStore.stage downloads the listed files through FilesStore into a per-revision
 * profile, valid checks that profile against the manifest, activate copies it into a game
 * directory, and reset undoes that. Test manifests start from the fixed template in raw() and are
 * changed through edited(), so each refusal case differs from a valid manifest by one edit.
 * Staging uses a Loopback server as both API and file host.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class PackTest {
	/**
	 * Two 64-character lowercase hex strings that pass as SHA-256 digests; A also serves as the
	 * manifest revision.
	 */
	static final String A = "a".repeat(64), B = "b".repeat(64);
	@TempDir Path root;

	static JsonObject file(String path, String kind, String sha256, long size, String url) {
		var file = new JsonObject();
		file.addProperty("path", path);
		file.addProperty("url", url);
		file.addProperty("sha256", sha256);
		file.addProperty("size", size);
		file.addProperty("kind", kind);
		return file;
	}

	/**
	 * Template for space alpha on minecraft 26.2 with connect enabled; the revision is set to A
	 * and files are appended in argument order.
	 */
	static JsonObject raw(JsonObject... files) {
		var raw = JsonParser.parseString("""
			{"schema":1,"spaceId":"alpha","minecraft":"26.2","fabric":"0.19.5","java":25,
			 "connect":{"enabled":true,"address":"play.example:25565"},"files":[]}""").getAsJsonObject();
		raw.addProperty("revision", A);
		for (var file : files) raw.getAsJsonArray("files").add(file);
		return raw;
	}

	static PackManifest parse(JsonObject raw) throws IOException {
		// The expected space id passed here must match the manifest's spaceId.
		return PackManifest.parse(raw, "alpha", new JsonHttp("https://launcher.example"));
	}

	static PackManifest edited(Consumer<JsonObject> edit) throws IOException {
		var raw = raw(file("mods/extra.jar", "mod", A, 10, "https://cdn.example/extra.jar"));
		edit.accept(raw);
		return parse(raw);
	}

	static JsonObject firstFile(JsonObject raw) {
		return raw.getAsJsonArray("files").get(0).getAsJsonObject();
	}

	@Test
	void parsesAValidManifest() throws IOException {
		// Files keep manifest order, and a config file may sit in nested folders.
		var manifest = edited(raw -> raw.getAsJsonArray("files")
			.add(file("config/deep/x.json", "config", B, 5, "https://cdn.example/x.json")));
		assertEquals("alpha", manifest.spaceId());
		assertTrue(manifest.enabled());
		assertEquals("play.example:25565", manifest.address());
		assertEquals(List.of("mods/extra.jar", "config/deep/x.json"),
			manifest.files().stream().map(PackManifest.PackFile::path).toList());
		var disabled = edited(raw -> {
			raw.getAsJsonObject("connect").addProperty("enabled", false);
			raw.getAsJsonObject("connect").remove("address");
		});
		assertFalse(disabled.enabled());
		// A disabled connect without an address parses to an empty address rather than failing.
		assertEquals("", disabled.address());
	}

	@Test
	void refusesBrokenManifests() {
		// Each edit alone must make parsing fail, and its index is reported on failure to pinpoint
		// which one passed.
		List<Consumer<JsonObject>> edits = List.of(
			raw -> raw.addProperty("revision", A.toUpperCase()),
			raw -> raw.addProperty("spaceId", "beta"),
			raw -> raw.addProperty("schema", 2),
			raw -> raw.addProperty("minecraft", "26.1"),
			raw -> raw.addProperty("java", 24.5),
			raw -> firstFile(raw).addProperty("kind", "config"),
			raw -> firstFile(raw).addProperty("path", "mods/sub/extra.jar"),
			raw -> firstFile(raw).addProperty("path", "mods/RenteNix-Client.jar"),
			raw -> raw.getAsJsonArray("files").add(file("mods/Extra.jar", "mod", B, 1, "https://cdn.example/b.jar")),
			raw -> {
				// config/a.json cannot be both a file and the folder of b.json.
				raw.getAsJsonArray("files").add(file("config/a.json", "config", B, 1, "https://cdn.example/b"));
				raw.getAsJsonArray("files").add(file("config/a.json/b.json", "config", B, 1, "https://cdn.example/b"));
			},
			raw -> raw.getAsJsonObject("connect").addProperty("address", ""),
			raw -> raw.getAsJsonObject("connect").addProperty("address", "play example"),
			raw -> firstFile(raw).addProperty("url", "http://cdn.example/extra.jar"),
			raw -> firstFile(raw).addProperty("size", 0),
			raw -> firstFile(raw).addProperty("size", 513L * 1024 * 1024),
			raw -> raw.getAsJsonArray("files").add(file("config/big.json", "config", B, 3L * 1024 * 1024, "https://cdn.example/b")),
			raw -> {
				// Adds 17 mods of 512 MiB each, 8704 MiB in total.
				for (int i = 0; i < 17; i++)
					raw.getAsJsonArray("files").add(file("mods/m" + i + ".jar", "mod", B, 512L * 1024 * 1024, "https://cdn.example/m"));
			});
		for (int i = 0; i < edits.size(); i++) {
			var edit = edits.get(i);
			assertThrows(IOException.class, () -> edited(edit), "edit " + i);
		}
	}

	@Test
	void comparesModsAndResourcesByPathAndDigest() throws IOException {
		// The same mod path and digest with a different size and URL still counts as the same mod.
		var mod = file("mods/extra.jar", "mod", A, 10, "https://cdn.example/extra.jar");
		var pack = parse(raw(mod, file("resourcepacks/x.zip", "resource", A, 10, "https://cdn.example/x.zip")));
		var moved = parse(raw(file("resourcepacks/x.zip", "resource", B, 10, "https://cdn.example/x.zip"),
			file("mods/extra.jar", "mod", A, 20, "https://mirror.example/extra.jar")));
		assertTrue(pack.sameMods(moved));
		// The resource pack's digest changed from A to B, so the resources differ.
		assertFalse(pack.sameResources(moved));
		// A null pack matches only a pack that has no mods, as the next line shows.
		assertFalse(pack.sameMods(null));
		assertTrue(parse(raw()).sameMods(null));
		assertFalse(pack.sameMods(parse(raw(file("mods/extra.jar", "mod", B, 10, "https://cdn.example/extra.jar")))));
	}

	/// A pack of one mod, one resource pack and one nested config file served from a loopback API.
	private record Staged(Loopback server, PacksStore store, PackManifest manifest, Path profile) {}

	/**
	 * Serves three files under /blob/ names with '/' turned to '-', with digests and sizes
	 * computed from their text, then stages them and checks the last progress report is 1.0.
	 */
	private Staged stage(Loopback server) throws Exception {
		var http = new JsonHttp(server.api());
		var files = new ArrayList<JsonObject>();
		for (var entry : List.of(new String[] {"mods/extra.jar", "mod", "mod-bytes"},
			new String[] {"resourcepacks/x.zip", "resource", "zip-bytes"}, new String[] {"config/x/y.json", "config", "{}"})) {
			var url = server.put("/blob/" + entry[0].replace('/', '-'), entry[2]);
			// length() equals the byte count because the contents are ASCII.
			files.add(file(entry[0], entry[1], FilesStore.hash(entry[2].getBytes()), entry[2].length(), url));
		}
		var manifest = PackManifest.parse(raw(files.toArray(JsonObject[]::new)), "alpha", http);
		// The text "shell" is what must later appear as the client jar in the profile's mods
		// folder.
		var store = new PacksStore(root, Files.writeString(root.resolve("shell.jar"), "shell"), new FilesStore(root, http));
		var progress = new ArrayList<Double>();
		var profile = store.stage(manifest, progress::add);
		assertEquals(1.0, progress.getLast());
		return new Staged(server, store, manifest, profile);
	}

	@Test
	void stagesActivatesAndResetsAPack() throws Exception {
		try (var server = new Loopback()) {
			var staged = stage(server);
			// Profiles live under profiles/<spaceId>/<revision>.
			assertEquals(root.resolve("profiles/alpha/" + A), staged.profile());
			assertTrue(staged.store().valid(staged.profile(), staged.manifest()));
			assertEquals("shell", Files.readString(staged.profile().resolve("mods/rentenix-client.jar")));
			var game = root.resolve("instances/alpha");
			Files.createDirectories(game.resolve("config"));
			Files.writeString(game.resolve("config/own.txt"), "mine");
			// Activation writes options.txt listing vanilla plus the pack's resource pack, copies
			// config and resource packs, and leaves a rentenix-pack.json marker.
			staged.store().activate(staged.manifest(), staged.profile(), game, null);
			assertTrue(Files.readString(game.resolve("options.txt")).contains("resourcePacks:[\"vanilla\",\"file/x.zip\"]\n"));
			assertEquals("{}", Files.readString(game.resolve("config/x/y.json")));
			assertTrue(Files.exists(game.resolve("resourcepacks/x.zip")));
			assertTrue(Files.exists(game.resolve("rentenix-pack.json")));
			// Reset removes only what the pack brought: its config file, resource pack and marker
			// go and options.txt falls back to vanilla alone.
			staged.store().reset(game, staged.manifest());
			assertTrue(Files.readString(game.resolve("options.txt")).endsWith("resourcePacks:[\"vanilla\"]\n"));
			assertFalse(Files.exists(game.resolve("config/x/y.json")));
			assertFalse(Files.exists(game.resolve("resourcepacks/x.zip")));
			assertFalse(Files.exists(game.resolve("rentenix-pack.json")));
			// The player's own config file survives both activate and reset.
			assertEquals("mine", Files.readString(game.resolve("config/own.txt")));
		}
	}

	@Test
	void aTamperedOrExtendedPackIsNotValid() throws Exception {
		try (var server = new Loopback()) {
			var staged = stage(server);
			// An extra file in the mods folder makes the profile invalid, as does an edited config
			// file below.
			Files.writeString(staged.profile().resolve("mods/stray.jar"), "x");
			assertFalse(staged.store().valid(staged.profile(), staged.manifest()));
			Files.delete(staged.profile().resolve("mods/stray.jar"));
			Files.writeString(staged.profile().resolve("config/x/y.json"), "{ }");
			assertFalse(staged.store().valid(staged.profile(), staged.manifest()));
			// activate throws rather than copy a profile that fails validation.
			assertThrows(IOException.class, () -> staged.store().activate(staged.manifest(), staged.profile(),
				root.resolve("instances/alpha"), null));
		}
	}

	@Test
	void baseKeepsOnlyTheClientJar() throws IOException {
		// The base profile is seeded with a nested folder and a stale client jar to show both are
		// cleared.
		var mods = Files.createDirectories(root.resolve("profiles/_base/mods/extra"));
		Files.writeString(mods.resolve("inner.jar"), "x");
		Files.writeString(mods.resolveSibling("rentenix-client.jar"), "old");
		// base() works without a FilesStore.
		var store = new PacksStore(root, Files.writeString(root.resolve("shell.jar"), "shell"), null);
		assertEquals(root.resolve("profiles/_base"), store.base());
		try (var entries = Files.list(root.resolve("profiles/_base/mods"))) {
			// Exactly one entry remains, the client jar, rewritten with the current shell
			// contents.
			assertEquals(List.of("rentenix-client.jar"), entries.map(path -> path.getFileName().toString()).toList());
		}
		assertEquals("shell", Files.readString(root.resolve("profiles/_base/mods/rentenix-client.jar")));
	}
}
