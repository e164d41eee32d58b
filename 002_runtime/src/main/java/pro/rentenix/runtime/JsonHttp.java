/*
 * Every request method runs its URL through checked before open sends a GET with an Accept header.
 * A bearer token is added only on the sameOriginObject path. bytes caps a reply in memory and json
 * parses it as an object, while download streams straight to a file under its own limit. Replies
 * outside 2xx, redirects included because they are never followed, surface as HttpStatusException
 * carrying the status. apiOrigin is fixed at construction; it decides which URLs may use plain
 * HTTP and where a token may be sent.
 */
package pro.rentenix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

/// JSON and file downloads over HTTPS. Plain HTTP is accepted only for an API
/// origin on 127.0.0.1, as the client accepts it.
final class JsonHttp {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	final URI apiOrigin;
	/**
	 * With redirects disabled, a 3xx reply reaches open as a status and fails there, so a request
	 * never moves to a host that checked did not approve.
	 */
	private final HttpClient client = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(15))
		.followRedirects(HttpClient.Redirect.NEVER)
		.build();

	static final class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int status) {
			super("HTTP status " + status);
			this.status = status;
		}
	}

	JsonHttp(String api) {
		var uri = URI.create(api);
		var path = uri.getRawPath();
		if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null
			|| uri.getRawFragment() != null || path != null && !path.isEmpty() && !path.equals("/")
			|| !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost()))) {
			throw new IllegalArgumentException("--api must be an HTTPS origin (HTTP only on 127.0.0.1)");
		}
		apiOrigin = uri.resolve("/");
	}

	/**
	 * Accepts HTTPS URLs and URLs on the API origin, without user info or fragment.
	 */
	URI checked(String url) throws IOException {
		try {
			var uri = new URI(url);
			boolean sameOrigin = uri.getHost() != null
				&& OriginCredentials.origin(uri).equals(OriginCredentials.origin(apiOrigin));
			// Plain HTTP passes only when it is the API origin itself; any other host needs HTTPS.
			if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawFragment() != null
				|| !("https".equals(uri.getScheme()) || sameOrigin)) throw new IOException("Unsupported download URL");
			return uri;
		} catch (java.net.URISyntaxException | IllegalArgumentException invalid) {
			throw new IOException("Invalid download URL", invalid);
		}
	}

	JsonObject object(String url) throws IOException, InterruptedException {
		// Any checked URL may be read here, without a token, up to 16 MiB.
		return json(checked(url), null, 16 * 1024 * 1024);
	}

	JsonObject sameOriginObject(String url, String token) throws IOException, InterruptedException {
		return sameOriginObject(url, token, 1024 * 1024);
	}

	JsonObject sameOriginObject(String url, String token, int byteLimit) throws IOException, InterruptedException {
		var uri = checked(url);
		// The token is sent only to the API origin, because this comparison runs before open.
		if (!OriginCredentials.origin(uri).equals(OriginCredentials.origin(apiOrigin)))
			throw new IOException("Request leaves the RenteNix origin");
		return json(uri, token, byteLimit);
	}

	/**
	 * Reads a ".sha256" file whose first word is the hex digest.
	 */
	String digestSidecar(String url) throws IOException, InterruptedException {
		// 4096 bytes are enough for a digest followed by a file name; the word after the
		// whitespace is ignored.
		var text = new String(bytes(checked(url), null, 4096), StandardCharsets.UTF_8).trim();
		var digest = text.split("\\s+")[0].toLowerCase(Locale.ROOT);
		if (!digest.matches("[a-f0-9]{64}")) throw new IOException("Invalid digest sidecar");
		return digest;
	}

	/**
	 * Streams the body into target; a body over limit bytes fails.
	 */
	void download(String url, Path target, long limit) throws IOException, InterruptedException {
		try (var body = open(checked(url), null); var out = Files.newOutputStream(target)) {
			byte[] buffer = new byte[65536];
			long total = 0;
			for (int read; (read = body.read(buffer)) >= 0; ) {
				total += read;
				// The limit is checked before the chunk is written, so the target never holds more
				// than limit bytes; a partial file may remain for the caller to remove.
				if (total > limit) throw new IOException("Download is larger than expected");
				out.write(buffer, 0, read);
			}
		}
	}

	private JsonObject json(URI uri, String token, int byteLimit) throws IOException, InterruptedException {
		try {
			return JsonParser.parseString(new String(bytes(uri, token, byteLimit), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException invalid) {
			throw new IOException("Invalid JSON reply", invalid);
		}
	}

	private byte[] bytes(URI uri, String token, int byteLimit) throws IOException, InterruptedException {
		try (var body = open(uri, token)) {
			// One extra byte is read to detect excess: with a limit of 4096, a 4096-byte reply
			// passes and a 4097-byte one fails.
			byte[] data = body.readNBytes(byteLimit + 1);
			if (data.length > byteLimit) throw new IOException("Reply is too large");
			return data;
		}
	}

	private InputStream open(URI uri, String token) throws IOException, InterruptedException {
		// This 60-second timeout covers waiting for the response; the client's 15-second one
		// covers only connecting.
		var request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
		if (token != null) request.header("Authorization", "Bearer " + token);
		var response = client.send(request.GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			// The body is closed before throwing, so the unread reply does not hold its
			// connection.
			response.body().close();
			throw new HttpStatusException(response.statusCode());
		}
		return response.body();
	}
}
