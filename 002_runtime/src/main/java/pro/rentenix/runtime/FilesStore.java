/*
 * Downloads go through JsonHttp into a temporary file beside the cache entry and are checked by
 * matches for size and digest. Only a file that passes is moved to its cache path. copy and write
 * use the same temporary-file-then-move steps through move, which tries an atomic rename first and
 * falls back to a replacing move. noSymlinks keeps cache paths under root, and safePackPath keeps
 * manifest paths under a base. Digests are computed by streaming a file in 64 KiB blocks, so large
 * downloads are never held in memory.
 */
package pro.rentenix.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.stream.Stream;

/// Content-addressed download cache under root/cache and the file operations
/// the runtime shares: every write goes through a temporary file and a move.
final class FilesStore {
	final Path root;
	final JsonHttp http;

	FilesStore(Path root, JsonHttp http) {
		this.root = root;
		this.http = http;
	}

	/**
	 * Downloads the URL once into root/cache/<algorithm>/<digest>/<file name> and returns the cached
	 * file once its digest and size (-1: any size) match.
	 */
	Path verified(String url, String algorithm, String digest, long size) throws IOException, InterruptedException {
		// Lowercasing makes an uppercase digest name the same cache directory as its lowercase
		// form.
		var expected = digest.toLowerCase(Locale.ROOT);
		// SHA-1 must be 40 hex characters and every other algorithm 64, as SHA-256 is; this also
		// keeps the digest safe to use as a directory name.
		if (!expected.matches(algorithm.equals("SHA-1") ? "[a-f0-9]{40}" : "[a-f0-9]{64}"))
			throw new IOException("Invalid " + algorithm + " digest");
		var uri = http.checked(url);
		var name = Path.of(uri.getPath()).getFileName();
		// The URL's last path segment names the cached file, so "/files/a.bin" gives "a.bin". A
		// missing name or one with other characters becomes "file".
		var fileName = name == null || !name.toString().matches("[A-Za-z0-9_.+-]{1,128}") ? "file" : name.toString();
		var directory = root.resolve("cache").resolve(algorithm.toLowerCase(Locale.ROOT)).resolve(expected);
		var cached = directory.resolve(fileName);
		// This check runs before any cached file is read, so a link planted under root cannot
		// redirect the cache.
		noSymlinks(root, cached);
		// A hit returns without any request. With size -1, only the digest has to match.
		if (matches(cached, algorithm, expected, size)) return cached;
		Files.createDirectories(directory);
		// The temporary file sits in the target directory, so the later move stays on one file
		// system.
		var temporary = Files.createTempFile(directory, ".download-", ".tmp");
		try {
			// With an unknown size (-1), the download is capped at 1 GiB, 1073741824 bytes.
			http.download(url, temporary, size >= 0 ? size : 1024L * 1024L * 1024L);
			if (!matches(temporary, algorithm, expected, size))
				throw new IOException("Downloaded file does not match its " + algorithm + " digest: " + url);
			move(temporary, cached);
			return cached;
		} finally {
			// On success, the move has already taken the temporary file away, so this only removes
			// leftovers from a failed or mismatched download.
			Files.deleteIfExists(temporary);
		}
	}

	static String hash(byte[] data) {
		return HexFormat.of().formatHex(digest("SHA-256").digest(data));
	}

	static String hash(Path file, String algorithm) throws IOException {
		var digest = digest(algorithm);
		try (var input = Files.newInputStream(file)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = input.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * NOFOLLOW_LINKS makes a symbolic link count as missing. The size test runs first, so a file
	 * of the wrong length is never hashed.
	 */
	static boolean matches(Path file, String algorithm, String digest, long size) throws IOException {
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false;
		if (size >= 0 && Files.size(file) != size) return false;
		return hash(file, algorithm).equalsIgnoreCase(digest);
	}

	static void copy(Path source, Path target) throws IOException {
		Files.createDirectories(target.toAbsolutePath().getParent());
		// A temporary file in the target's own directory lets move be a rename there.
		var temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".copy-", ".tmp");
		try {
			Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
			move(temporary, target);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * The fallback move is not atomic, so a reader could briefly see the target missing or
	 * replaced.
	 */
	static void move(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException unsupported) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Replaces the file atomically; a secret is owner-only before its text is written.
	 */
	static void write(Path file, String text, boolean secret) throws IOException {
		var parent = file.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		var temporary = Files.createTempFile(parent, ".write-", ".tmp");
		try {
			// A temporary file starts owner-only; only a secret stays that way.
			if (secret) restrict(temporary);
			else if (Files.getFileStore(temporary).supportsFileAttributeView("posix"))
				Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-r--r--"));
			Files.writeString(temporary, text, StandardCharsets.UTF_8);
			move(temporary, file);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * Owner-only access where the file system has POSIX permissions.
	 */
	static void restrict(Path path) throws IOException {
		// On file systems without POSIX attributes, such as a default Windows volume, the path
		// keeps its default access.
		if (!Files.getFileStore(path).supportsFileAttributeView("posix")) return;
		Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(
			Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? "rwx------" : "rw-------"));
	}

	/**
	 * Refuses a path outside root or one whose existing part runs through a symbolic link.
	 */
	static void noSymlinks(Path root, Path path) throws IOException {
		// Both paths are normalized first, so "root/../outside" resolves outside root and is
		// refused by the prefix test.
		var base = root.toAbsolutePath().normalize();
		var target = path.toAbsolutePath().normalize();
		if (!target.startsWith(base)) throw new IOException("Path leaves the RenteNix directory");
		var current = base;
		if (Files.isSymbolicLink(current)) throw new IOException("Unsafe symbolic link: " + current);
		// Each component is checked from root down; for root/link/file, that is root/link and then
		// root/link/file. Components that do not exist yet are not links, so a partly missing path
		// passes.
		for (var part : base.relativize(target)) {
			current = current.resolve(part);
			if (Files.isSymbolicLink(current)) throw new IOException("Unsafe symbolic link: " + current);
		}
	}

	static void removeTree(Path path) throws IOException {
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
		// NOFOLLOW_LINKS means a link to a directory is deleted as a link, and its target's
		// contents are left alone.
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (Stream<Path> entries = Files.list(path)) {
				for (var entry : entries.toList()) removeTree(entry);
			}
		}
		try {
			// Children go first, because a directory must be empty before it can be deleted.
			Files.delete(path);
		} catch (NoSuchFileException gone) {
			// Removed meanwhile.
		}
	}

	/**
	 * Resolves a manifest path under base; absolute paths, ".." and empty segments are refused.
	 */
	static Path safePackPath(Path base, String relative) throws IOException {
		// Backslashes and colons are refused, so a drive path such as "c:\x" fails even on systems
		// where it would not be absolute.
		if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\") || relative.contains(":"))
			throw new IOException("Unsafe pack path");
		// The limit -1 keeps trailing empty segments, so "config/" fails as well as
		// "config//a.json".
		for (var segment : relative.split("/", -1))
			if (segment.isEmpty() || segment.equals("..")) throw new IOException("Unsafe pack path");
		try {
			var resolved = base.resolve(relative).normalize();
			// The prefix test after normalizing is a second check that no remaining form reaches
			// above base.
			if (!resolved.startsWith(base.normalize())) throw new IOException("Unsafe pack path");
			return resolved;
		} catch (java.nio.file.InvalidPathException invalid) {
			throw new IOException("Unsafe pack path", invalid);
		}
	}

	/**
	 * An unknown algorithm becomes an unchecked IllegalArgumentException, so hash callers do not
	 * declare it.
	 */
	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException missing) {
			throw new IllegalArgumentException("Unsupported digest " + algorithm, missing);
		}
	}
}
