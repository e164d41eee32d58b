package pro.rentenix.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** Loopback HTTP server for client tests: answers each path from a route, or never when the route returns null. */
final class Loopback implements AutoCloseable {
    record Exchange(String method, String uri, String authorization, String contentType, String body) {}
    record Reply(int status, String body) {}

    /**
     * Handler threads append while the test thread reads, hence a copy-on-write list.
     */
    final List<Exchange> seen = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Exchange, Reply>> routes = new ConcurrentHashMap<>();
    /**
     * Requests that are left unanswered still finish their handler call, and the cached pool
     * starts new threads as needed, so other requests keep being served.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final HttpServer server;

    Loopback() throws IOException {
        // Port 0 lets the system choose a free port, and origin() reads it back; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(workers);
        server.createContext("/", http -> {
            var request = new Exchange(http.getRequestMethod(), http.getRequestURI().toString(),
                http.getRequestHeaders().getFirst("Authorization"), http.getRequestHeaders().getFirst("Content-Type"),
                new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Recording happens before routing, so hung and 404 requests also appear in seen.
            seen.add(request);
            // Routes match the path only, while Exchange.uri keeps the full request URI including
            // any query.
            var reply = routes.getOrDefault(http.getRequestURI().getPath(), any -> new Reply(404, "{\"code\":\"not_found\"}")).apply(request);
            // Returning without closing the exchange sends nothing back until the server stops.
            if (reply == null) return;
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, which an empty reply needs. Otherwise the
            // exact length is sent.
            http.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            http.getResponseBody().write(bytes);
            http.close();
        });
        server.start();
    }

    URI origin() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort()); }

    void route(String path, Function<Exchange, Reply> reply) { routes.put(path, reply); }

    void route(String path, int status, String body) { route(path, any -> new Reply(status, body)); }

    /** Leaves requests to the path unanswered. */
    void hang(String path) { route(path, any -> null); }

    /**
     * stop(0) does not wait for open exchanges, so hung requests do not delay teardown. The worker
     * pool is then shut down.
     */
    @Override public void close() {
        server.stop(0);
        workers.shutdownNow();
    }
}
