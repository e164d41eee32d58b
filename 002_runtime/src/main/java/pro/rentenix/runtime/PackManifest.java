/*
 * Turns raw manifest JSON into an immutable record after checking the schema, the expected space
 * id, a 64-hex revision, the runtime versions in OfficialInstaller, the connect address and each
 * file entry. Gson access errors such as missing fields or wrong types are rethrown as one
 * IOException. The same* methods compare two manifests per file kind through path-to-digest maps,
 * so a caller can tell which kinds changed. A null other counts as equal only when this manifest
 * has no file of that kind.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/// Validated Space pack manifest. Every listed file is bound to its SHA-256
/// digest and size, and its kind must match the folder it is installed into.
record PackManifest(
	String spaceId, String revision, String minecraft, String fabric,
	boolean enabled, String address, List<PackFile> files, JsonObject source) {
	record PackFile(String path, String url, String sha256, long size, String kind) {}

	static PackManifest parse(JsonObject raw, String expectedSpaceId, JsonHttp http) throws IOException {
		try {
			// The expected id must also match its own pattern: a lowercase letter or digit, then 1
			// to 47 of lowercase, digits or hyphen, so 2 to 48 characters.
			if (integer(raw.get("schema")) != 1
				|| !expectedSpaceId.matches("[a-z0-9][a-z0-9-]{1,47}")
				|| !raw.get("spaceId").getAsString().equals(expectedSpaceId)) {
				throw new IOException("Unsupported Space manifest");
			}
			var revision = raw.get("revision").getAsString();
			if (!revision.matches("[a-f0-9]{64}")) throw new IOException("Invalid pack revision");
			var minecraft = raw.get("minecraft").getAsString();
			var fabric = raw.get("fabric").getAsString();
			if (!minecraft.equals(OfficialInstaller.MINECRAFT) || !fabric.equals(OfficialInstaller.FABRIC) || integer(raw.get("java")) != 25) {
				throw new IOException("Pack requires an unsupported Minecraft runtime");
			}
			var connect = raw.getAsJsonObject("connect");
			boolean enabled = connect.get("enabled").getAsBoolean();
			// A missing or JSON-null address becomes empty, which is accepted only while connect
			// is disabled.
			var address = connect.has("address") && !connect.get("address").isJsonNull()
				? connect.get("address").getAsString() : "";
			if (enabled && (address.isBlank() || address.length() > 255
				|| !address.matches("[A-Za-z0-9.\\[\\]:_-]+"))) {
				throw new IOException("Invalid server address");
			}
			var files = new ArrayList<PackFile>();
			long total = 0L;
			var normalized = new HashSet<String>();
			for (var element : raw.getAsJsonArray("files")) {
				var object = element.getAsJsonObject();
				var path = object.get("path").getAsString();
				FilesStore.safePackPath(Path.of("pack"), path);
				// Lowercased keys reject case-only duplicates and file/folder clashes, e.g.
				// mods/A.jar after mods/a.jar, or config/x after config/x/y.json.
				var key = path.toLowerCase(Locale.ROOT);
				if (key.equals("mods/rentenix-client.jar")) {
					throw new IOException("Space cannot replace the RenteNix core");
				}
				for (var previous : normalized) {
					if (key.equals(previous) || key.startsWith(previous + "/") || previous.startsWith(key + "/")) {
						throw new IOException("Conflicting pack file path");
					}
				}
				normalized.add(key);
				var kind = object.get("kind").getAsString();
				// Each kind is tied to its folder: mod jars directly in mods, resource zips
				// directly in resourcepacks, and configs at any depth under config with a listed
				// text extension.
				if (!(kind.equals("mod") && path.matches("mods/[^/]+\\.jar"))
					&& !(kind.equals("resource") && path.matches("resourcepacks/[^/]+\\.zip"))
					&& !(kind.equals("config") && path.matches(
						"config/.+\\.(?:json|json5|toml|properties|yaml|yml|cfg|conf|txt)"))) {
					throw new IOException("Pack file kind does not match path");
				}
				var url = object.get("url").getAsString();
				http.checked(url);
				var digest = object.get("sha256").getAsString();
				long size = integer(object.get("size"));
				// Each file is limited to 2 MiB for configs and 512 MiB otherwise, and at most
				// 1024 files are allowed. The running total must stay within 8 GiB, so 17 files of
				// 512 MiB fail.
				if (!digest.matches("[a-f0-9]{64}") || size <= 0
					|| size > (kind.equals("config") ? 2L : 512L) * 1024L * 1024L
					|| files.size() >= 1024) {
					throw new IOException("Invalid pack file metadata");
				}
				total += size;
				if (total > 8L * 1024L * 1024L * 1024L) throw new IOException("Space pack is too large");
				files.add(new PackFile(path, url, digest, size, kind));
			}
			// deepCopy keeps the stored source independent of later changes to the caller's JSON
			// object.
			return new PackManifest(expectedSpaceId, revision, minecraft, fabric, enabled, address,
				List.copyOf(files), raw.deepCopy());
		} catch (IllegalStateException | NullPointerException | NumberFormatException
			| UnsupportedOperationException | ClassCastException error) {
			throw new IOException("Invalid Space manifest", error);
		}
	}

	/**
	 * Accepts only JSON numbers with an exact long value: 1.0 passes as 1, while 1.5, out-of-range
	 * values and strings such as "1" throw.
	 */
	private static long integer(JsonElement value) throws IOException {
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
			throw new IOException("Expected integer metadata");
		}
		try {
			return value.getAsBigDecimal().longValueExact();
		} catch (ArithmeticException error) {
			throw new IOException("Expected integer metadata", error);
		}
	}

	/**
	 * Unlike the resource and config comparisons, this also requires equal Minecraft and Fabric
	 * versions.
	 */
	boolean sameMods(PackManifest other) {
		if (other == null) return files.stream().noneMatch(file -> file.kind.equals("mod"));
		return minecraft.equals(other.minecraft) && fabric.equals(other.fabric)
			&& signature(files, "mod").equals(signature(other.files, "mod"));
	}

	boolean sameResources(PackManifest other) {
		return other == null
			? files.stream().noneMatch(file -> file.kind.equals("resource"))
			: signature(files, "resource").equals(signature(other.files, "resource"));
	}

	boolean sameConfigurations(PackManifest other) {
		return other == null
			? files.stream().noneMatch(file -> file.kind.equals("config"))
			: signature(files, "config").equals(signature(other.files, "config"));
	}

	/**
	 * TreeMap equality compares paths and digests regardless of list order. Sizes and URLs are
	 * ignored, so a moved URL with the same digest counts as unchanged.
	 */
	private static Map<String, String> signature(List<PackFile> files, String... kinds) {
		var included = Set.of(kinds);
		var signature = new TreeMap<String, String>();
		for (var file : files) if (included.contains(file.kind)) signature.put(file.path, file.sha256);
		return signature;
	}
}
