package pro.rentenix.runtime;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

/// Separates independently authenticated RenteNix backends on the same host.
final class OriginCredentials {
	static String origin(URI endpoint) {
		var host = endpoint.getHost().toLowerCase(Locale.ROOT);
		if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
		var scheme = endpoint.getScheme().toLowerCase(Locale.ROOT);
		// No explicit port gives 443 for https and 80 for any other scheme.
		int port = endpoint.getPort() < 0 ? scheme.equals("https") ? 443 : 80 : endpoint.getPort();
		return scheme + "://" + host + ":" + port;
	}

	static Path sessionPath(Path gameRoot, URI endpoint) {
		var key = FilesStore.hash(origin(endpoint).getBytes(StandardCharsets.UTF_8));
		return gameRoot.resolve("auth/session-" + key + ".json");
	}
}
