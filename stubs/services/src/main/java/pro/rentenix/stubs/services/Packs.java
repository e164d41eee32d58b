// Stand-in for the RenteNix backend's published Spaces: four Spaces whose pack files (a mod, a config
// file, a resource pack) are built in memory at start, Industrial's mod being the built IC2 stand-in,
// and listed in schema 1 manifests.
package pro.rentenix.stubs.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Packs {
	record Space(String id, String name, String mode, boolean enabled, String address, String mapUrl, JsonObject manifest) {
		/** The host and port of address. */
		InetSocketAddress socketAddress() {
			var colon = address.lastIndexOf(':');
			return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		}

		String revision() { return manifest.get("revision").getAsString(); }
	}

	/** path in the pack -> bytes. */
	private record Definition(String id, String name, String mode, boolean enabled, String address, Map<String, byte[]> files) {}

	/** Pack files are put into files under "/api/game/packs/<sha256>/<file name>". */
	static List<Space> build(String origin, Map<String, byte[]> files, Path ic2) {
		byte[] ic2Jar;
		try {
			ic2Jar = Files.readAllBytes(ic2);
		} catch (IOException missing) {
			throw new UncheckedIOException("The IC2 stand-in is not built: " + ic2, missing);
		}
		var definitions = List.of(
			new Definition("industrial", "Industrial", "survival", true, "127.0.0.1:25565", contents(
				"mods/ic2.jar", ic2Jar,
				"config/industrial/machines.toml", text("energyPerTick = 32\nexplosions = false\n"),
				"resourcepacks/industrial-ui.zip", resources("Industrial interface"))),
			new Definition("workshop", "Workshop", "survival", true, "127.0.0.1:25567", contents(
				"mods/ic2.jar", ic2Jar,
				"config/industrial/machines.toml", text("energyPerTick = 32\nexplosions = false\n"),
				"resourcepacks/workshop-ui.zip", resources("Workshop interface"))),
			new Definition("sandbox", "Sandbox", "creative", true, "127.0.0.1:25566", contents(
				"mods/builders-wand.jar", mod("builders_wand", "Builder's Wand"),
				"config/builders-wand.json", text("{\"maxBlocks\":256}\n"),
				"resourcepacks/sandbox-ui.zip", resources("Sandbox interface"))),
			new Definition("archive", "Archive", "adventure", false, "", contents(
				"config/archive.properties", text("readOnly=true\n"),
				"resourcepacks/archive-ui.zip", resources("Archive interface"))));
		return definitions.stream().map(definition -> {
			var list = new JsonArray();
			definition.files().forEach((path, bytes) -> {
				var sha256 = Official.hex("SHA-256", bytes);
				var url = "/api/game/packs/" + sha256 + "/" + path.substring(path.lastIndexOf('/') + 1);
				files.put(url, bytes);
				var file = new JsonObject();
				file.addProperty("path", path);
				file.addProperty("url", origin + url);
				file.addProperty("sha256", sha256);
				file.addProperty("size", bytes.length);
				file.addProperty("kind", path.startsWith("mods/") ? "mod" : path.startsWith("config/") ? "config" : "resource");
				list.add(file);
			});
			var manifest = new JsonObject();
			manifest.addProperty("schema", 1);
			manifest.addProperty("spaceId", definition.id());
			manifest.addProperty("minecraft", "26.2");
			manifest.addProperty("fabric", "0.19.5");
			manifest.addProperty("java", 25);
			var connect = new JsonObject();
			connect.addProperty("enabled", definition.enabled());
			connect.addProperty("address", definition.address());
			manifest.add("connect", connect);
			// The revision digests everything but the file URLs, so it changes with any content.
			var content = manifest.deepCopy();
			var digested = new JsonArray();
			for (var file : list) {
				var copy = file.getAsJsonObject().deepCopy();
				copy.remove("url");
				digested.add(copy);
			}
			content.add("files", digested);
			manifest.addProperty("revision", Official.hex("SHA-256", Official.bytes(content)));
			manifest.add("files", list);
			return new Space(definition.id(), definition.name(), definition.mode(), definition.enabled(), definition.address(),
				definition.enabled() ? "/space/" + definition.id() : "", manifest);
		}).toList();
	}

	private static Map<String, byte[]> contents(Object... pairs) {
		var map = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], (byte[]) pairs[i + 1]);
		return map;
	}

	private static byte[] mod(String id, String name) {
		// The jar holds only fabric.mod.json, with no classes or assets. So once it is loaded it
		// adds nothing to the game, unlike the real mod it is named after.
		return zip(Map.of("fabric.mod.json", Services.GSON.toJson(Services.json("schemaVersion", 1, "id", id,
			"version", "1.0.0", "name", name, "environment", "*"))));
	}

	private static byte[] resources(String description) {
		return zip(Map.of("pack.mcmeta", "{\"pack\":{\"description\":\"" + description + "\",\"pack_format\":80}}",
			"assets/rentenix/lang/en_us.json", "{\"rentenix.pack\":\"" + description + "\"}"));
	}

	private static byte[] text(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/** Entries are sorted and carry one fixed time, so the same content gives the same bytes. */
	private static byte[] zip(Map<String, String> entries) {
		var out = new ByteArrayOutputStream();
		try (var zip = new ZipOutputStream(out)) {
			for (var name : entries.keySet().stream().sorted().toList()) {
				var entry = new ZipEntry(name);
				entry.setTime(315532800000L);
				zip.putNextEntry(entry);
				zip.write(entries.get(name).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
		return out.toByteArray();
	}
}
