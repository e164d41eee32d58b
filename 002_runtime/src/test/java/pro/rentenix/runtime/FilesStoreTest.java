/*
 * The download cache is tested against a Loopback HTTP server, and the path and permission helpers
 * against a JUnit temporary directory. The cache tests count server requests to show that a hit
 * avoids the network, and they check that failed downloads leave no cache file.
 */
package pro.rentenix.runtime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

class FilesStoreTest {
	@TempDir Path root;

	@Test
	void verifiedDownloadsOnceThenServesTheCache() throws Exception {
		try (var server = new Loopback()) {
			var url = server.put("/files/a.bin", "payload");
			var store = new FilesStore(root, new JsonHttp(server.api()));
			var digest = FilesStore.hash("payload".getBytes());
			// The uppercase digest and the exact size of 7 bytes must both be accepted.
			var first = store.verified(url, "SHA-256", digest.toUpperCase(), 7);
			assertEquals(root.resolve("cache/sha-256/" + digest + "/a.bin"), first);
			// The second call, with size -1, must be served from the cache, which the single
			// recorded request confirms.
			assertEquals(first, store.verified(url, "SHA-256", digest, -1));
			assertEquals("payload", Files.readString(first));
			assertEquals(1, server.requests.size());
		}
	}

	@Test
	void verifiedRefusesDigestAndSizeMismatches() throws Exception {
		try (var server = new Loopback()) {
			var url = server.put("/files/a.bin", "payload");
			var store = new FilesStore(root, new JsonHttp(server.api()));
			var wrong = assertThrows(IOException.class, () -> store.verified(url, "SHA-256", "0".repeat(64), 7));
			// The refusal message stays on a single line.
			assertFalse(wrong.getMessage().contains("\n"));
			var digest = FilesStore.hash("payload".getBytes());
			// Sizes one below and one above the real 7 bytes must both fail.
			for (long size : new long[] {6, 8}) assertThrows(IOException.class, () -> store.verified(url, "SHA-256", digest, size));
			// SHA-1 expects 40 hex characters, so the 64-character digest is refused before any
			// download.
			assertThrows(IOException.class, () -> store.verified(url, "SHA-1", digest, 7));
			// None of the failed attempts may leave a file at the cache path.
			assertFalse(Files.exists(root.resolve("cache/sha-256/" + digest + "/a.bin")));
		}
	}

	@Test
	void safePackPathStaysUnderBase() throws IOException {
		assertEquals(root.resolve("config/a.json"), FilesStore.safePackPath(root, "config/a.json"));
		// The last argument names the failing path in the assertion message.
		for (var bad : new String[] {"/etc/passwd", "config/../../x", "..", "config//a.json", "config/", "", "c:\\x"})
			assertThrows(IOException.class, () -> FilesStore.safePackPath(root, bad), bad);
	}

	@Test
	void noSymlinksRefusesLinksAndOutsidePaths() throws IOException {
		// A path whose parts do not exist yet passes.
		FilesStore.noSymlinks(root, root.resolve("a/b"));
		Files.createSymbolicLink(root.resolve("link"), Files.createDirectories(root.resolve("real")));
		assertThrows(IOException.class, () -> FilesStore.noSymlinks(root, root.resolve("link/file")));
		assertThrows(IOException.class, () -> FilesStore.noSymlinks(root, root.resolve("../outside")));
	}

	@Test
	void secretWritesAreOwnerOnly() throws IOException {
		var file = root.resolve("auth/session.json");
		FilesStore.write(file, "old", false);
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		FilesStore.write(file, "secret", true);
		assertEquals("secret", Files.readString(file));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		try (var entries = Files.list(file.getParent())) {
			// The parent holds only the target, so no temporary file survived either write.
			assertEquals(1, entries.count());
		}
	}
}
