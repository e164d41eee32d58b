package pro.rentenix.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/// Keeps the client core that the API publishes, verified, in root/core.
final class CoreUpdater {
	final Path root;
	final Path shell;
	final FilesStore files;
	final JsonHttp http;

	CoreUpdater(Path root, Path shell, FilesStore files, JsonHttp http) {
		this.root = root;
		this.shell = shell;
		this.files = files;
		this.http = http;
	}

	Path cached() throws IOException {
		var file = root.resolve("core").resolve("rentenix-client.jar");
		FilesStore.noSymlinks(root, file);
		return file;
	}

	/**
	 * The core fetched by an earlier refresh, or the bundled shell when there is none.
	 */
	Path cachedOrBundled() throws IOException {
		var cached = cached();
		return Files.isRegularFile(cached) ? cached : shell;
	}

	/**
	 * Asks the API for the current core (sha256, size, url), downloads it once and keeps it when it can host the game.
	 */
	Path refresh() throws IOException, InterruptedException {
		var current = http.sameOriginObject(http.apiOrigin.resolve("/api/game/client").toString(), null);
		var sha256 = current.get("sha256").getAsString();
		long size = current.get("size").getAsLong();
		if (size <= 0 || size > 256L * 1024 * 1024) throw new IOException("Invalid client core size");
		var blob = files.verified(current.get("url").getAsString(), "SHA-256", sha256, size);
		var cached = cached();
		if (!FilesStore.matches(cached, "SHA-256", sha256, size)) {
			HostedClient.verify(blob);
			FilesStore.copy(blob, cached);
		}
		return cached;
	}
}
