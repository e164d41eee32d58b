/*
 * Serves as the HTTP fixture for JsonHttpTest and PackTest. put registers a body and returns its
 * full URL, and api gives the origin. Tests inspect requests afterwards to see which paths were
 * hit and with what token. close stops the server at the end of a try-with-resources block.
 */
package pro.rentenix.runtime;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/// A JDK HTTP server on 127.0.0.1 answering each path from stored bodies (404 otherwise);
/// it records every request as "path authorization".
final class Loopback implements AutoCloseable {
	/**
	 * Concurrent collections because the handler runs on the server's thread while the test thread
	 * calls put and reads requests.
	 */
	final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	final List<String> requests = new CopyOnWriteArrayList<>();
	final HttpServer server;

	Loopback() throws IOException {
		// Port 0 lets the system pick a free port; api() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			var path = exchange.getRequestURI().getPath();
			// A missing Authorization header is concatenated as the text null, so an
			// unauthenticated request logs as "path null".
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			var body = bodies.get(path);
			// A length of -1 tells the JDK server the 404 has no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	String api() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	String put(String path, String text) {
		bodies.put(path, text.getBytes(StandardCharsets.UTF_8));
		return api() + path;
	}

	@Override
	public void close() {
		// stop(0) closes at once without waiting for open exchanges.
		server.stop(0);
	}
}
