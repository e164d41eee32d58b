package pro.rentenix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/** Local-only unauthenticated UI preferences. */
public final class UiPreferences {
	private static final Set<String> LANGUAGES = Set.of("ru", "en", "vi");
	private final Path file, legacy;

	public UiPreferences(Path configFile, Path sessionFile) {
		legacy = configFile.toAbsolutePath().normalize();
		// Without a session file, preferences live in the config file itself. Otherwise they live
		// in preferences.json beside the session file, and the config file is only a migration
		// source.
		file = sessionFile == null ? legacy : sessionFile.toAbsolutePath().normalize().resolveSibling("preferences.json");
	}

	public String load(String fallback) {
		var initial = LANGUAGES.contains(fallback) ? fallback : "ru";
		var preferences = read(file);
		var current = language(preferences);
		if (current != null)
			return current;
		// Migrates only when the new file does not exist at all. An existing invalid file, or a
		// symlink there, blocks reading the legacy file.
		if (file.equals(legacy) || Files.exists(file, LinkOption.NOFOLLOW_LINKS))
			return initial;
		var old = read(legacy);
		if (old == null)
			return initial; // NOSONAR: deliberately selects the default language after strict validation fails
		try {
			// Copies the whole legacy object, so any other keys move with the language.
			write(old); // one-time migration to the new location
		} catch (IOException ignored) {
			// Reading the old file remains valid; the next explicit save will establish the new location.
		}
		var migrated = language(old);
		return migrated == null ? initial : migrated; // NOSONAR: missing/invalid migration deliberately uses default
	}

	public void save(String language) throws IOException {
		if (!LANGUAGES.contains(language))
			throw new IllegalArgumentException("Invalid UI language");
		var root = read(file);
		if (root == null)
			root = new JsonObject();
		root.addProperty("language", language);
		write(root);
	}

	/** Zero means automatic UI scaling. */
	public int loadMenuScale() {
		var root = read(file);
		// The legacy file is read for the scale but not migrated here.
		if (root == null && !file.equals(legacy) && !Files.exists(file, LinkOption.NOFOLLOW_LINKS))
			root = read(legacy);
		try {
			// A null root, a missing key or a non-primitive value all throw here and end as 0.
			var primitive = root.getAsJsonPrimitive("menuScale");
			if (!primitive.isNumber()) // NOSONAR: malformed optional preference deliberately uses auto scale
				return 0;
			var exact = primitive.getAsDouble();
			// Comparing the double with the int rejects fractions such as 2.5. The 0..8 range
			// matches saveMenuScale.
			var value = primitive.getAsInt();
			return exact == value && value >= 0 && value <= MenuScale.MAX_PREFERENCE ? value : 0; // NOSONAR: fail closed to auto scale
		} catch (RuntimeException ignored) {
			return 0; // NOSONAR: malformed or absent optional preference deliberately uses auto scale
		}
	}

	public void saveMenuScale(int value) throws IOException {
		if (value < 0 || value > MenuScale.MAX_PREFERENCE)
			throw new IllegalArgumentException("Invalid menu scale");
		// Read-modify-write keeps the other keys, such as the language, when the scale is saved.
		var root = read(file);
		if (root == null)
			root = new JsonObject();
		root.addProperty("menuScale", value);
		write(root);
	}

	private void write(JsonObject root) throws IOException {
		Files.createDirectories(file.getParent());
		// Checked after creating the directories, so a symlinked file or parent is refused before
		// anything is written.
		if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent()))
			throw new IOException("Symlink preference path");
		var posix = file.getFileSystem().supportedFileAttributeViews().contains("posix");
		if (posix) Files.setPosixFilePermissions(file.getParent(), PosixFilePermissions.fromString("rwx------"));
		// The temporary file sits in the same directory so the move can replace the target
		// atomically. On POSIX it and its directory are owner-only.
		var temporary = Files.createTempFile(file.getParent(), "preferences-", ".tmp");
		try {
			if (posix) Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------"));
			Files.writeString(temporary, ClientApi.JSON.toJson(root), StandardOpenOption.TRUNCATE_EXISTING);
			try {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException error) {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move this finds nothing. After a failure it removes the leftover
			// temporary file.
			Files.deleteIfExists(temporary);
		}
	}

	private static String language(JsonObject root) {
		try {
			var language = root == null ? "" : ClientApi.string(root, "language", "");
			return LANGUAGES.contains(language) ? language : null;
		} catch (RuntimeException ignored) {
			return null; // NOSONAR: invalid migration source means no old language was found
		}
	}

	private static JsonObject read(Path source) {
		try {
			// Only regular files of at most 4096 bytes, not reached through symlinks, are parsed.
			// Any other file, or JSON that is not an object, gives null.
			if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.size(source) > 4096 || Files.isSymbolicLink(source.getParent()))
				return null; // NOSONAR: unavailable/symlinked optional preferences fail closed
			return JsonParser.parseString(Files.readString(source)).getAsJsonObject();
		} catch (IOException | RuntimeException ignored) {
			return null; // NOSONAR: malformed optional preferences fail closed and fall back to defaults
		}
	}
}
