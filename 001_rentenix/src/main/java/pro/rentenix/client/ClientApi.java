/*
 * Wraps the JDK HttpClient for one server origin. request sends JSON with an optional bearer token
 * and turns the reply into a JsonObject or a short error code, upload sends PNG bytes to two fixed
 * paths, and image downloads bytes from the same origin. All calls are asynchronous on a pool of
 * four daemon threads. Once close has run, every method returns an already failed future with
 * client_closed.
 */
package pro.rentenix.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClientApi implements AutoCloseable {
    public static final Gson JSON = new Gson();
    private final URI base;
    private final HttpClient http;
    /**
     * Four daemon platform threads named Rentenix API-0, Rentenix API-1 and so on back the
     * HttpClient, so pending calls do not keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(4,
        Thread.ofPlatform().name("Rentenix API-", 0).daemon().factory());
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Volatile so a token set on one thread is seen by requests built on another; empty means
     * request sends no Authorization header.
     */
    private volatile String token = "";

    public ClientApi(URI base) {
        if (!"https".equals(base.getScheme())
            && (!"http".equals(base.getScheme()) || !"127.0.0.1".equals(base.getHost())))
            throw new IllegalArgumentException("HTTPS is required");
        // Every path is resolved against this origin, so it may carry no credentials, query or
        // fragment.
        if (base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null)
            throw new IllegalArgumentException("Invalid origin");
        this.base = base;
        this.http = HttpClient.newBuilder()
            .executor(workers)
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    public URI origin() { return base; }
    /**
     * Null is stored as the empty string.
     */
    public void token(String value) { token = value == null ? "" : value; }
    public CompletableFuture<JsonObject> get(String path) { return request("GET", path, null); }
    public CompletableFuture<JsonObject> post(String path, JsonObject body) { return request("POST", path, body); }

    public CompletableFuture<JsonObject> upload(String path, byte[] png) {
        if (closed.get()) return CompletableFuture.failedFuture(new IllegalStateException("client_closed"));
        // Only the two image endpoints are allowed, with at most ImagePolicy.MAX_BYTES (8 MiB). The
        // JSON reply is capped at 4096 bytes.
        if (!Set.of("/api/skin", "/api/images").contains(path) || png.length > ImagePolicy.MAX_BYTES)
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid upload"));
        HttpRequest request = HttpRequest.newBuilder(base.resolve(path))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer " + token)
            .header("Content-Type", "image/png")
            .POST(HttpRequest.BodyPublishers.ofByteArray(png))
            .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofByteArray(), 4096))
            .thenApply(response -> {
                // The reply is parsed before the status is checked, and its code field, or
                // request_failed, becomes the error message of a non-2xx reply.
                JsonObject data = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
                if (response.statusCode() < 200 || response.statusCode() >= 300)
                    throw new CompletionException(new IllegalStateException(
                        string(data, "code", "request_failed")));
                return data;
            });
    }

    public CompletableFuture<JsonObject> request(String method, String path, JsonObject body) {
        if (closed.get()) return CompletableFuture.failedFuture(new IllegalStateException("client_closed"));
        // A path must begin with exactly one slash; a leading // would resolve to another host, so
        // this keeps requests on the configured origin.
        if (!path.startsWith("/") || path.startsWith("//"))
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid path"));
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json");
        if (!token.isEmpty()) request.header("Authorization", "Bearer " + token);
        // With no body the method argument is ignored and a GET is sent, so a POST with a null
        // body becomes a GET.
        if (body == null) request.GET();
        else request.header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(JSON.toJson(body), StandardCharsets.UTF_8));
        // Reply bodies are capped at 2,000,000 bytes.
        return http.sendAsync(request.build(),
                HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofByteArray(), 2_000_000))
            .thenApply(response -> {
                String bodyText = new String(response.body(), StandardCharsets.UTF_8);
                JsonObject data;
                try {
                    data = JsonParser.parseString(bodyText).getAsJsonObject();
                } catch (RuntimeException error) {
                    throw new CompletionException(new IllegalStateException("invalid_response"));
                }
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    // The message falls back from code to error to http_<status>, e.g. a 404 with
                    // neither field gives http_404; anything outside lowercase letters, digits and
                    // underscores, or over 80 characters, becomes request_failed.
                    String code = string(data, "code", string(data, "error", "http_" + response.statusCode()));
                    throw new CompletionException(new IllegalStateException(
                        code.matches("[a-z_0-9]{1,80}") ? code : "request_failed"));
                }
                return data;
            });
    }

    public CompletableFuture<byte[]> image(String path) {
        if (closed.get()) return CompletableFuture.failedFuture(new IllegalStateException("client_closed"));
        // Unlike request, this accepts absolute URLs, but only when scheme and authority match the
        // origin; no Authorization header is sent.
        URI uri = base.resolve(path);
        if (!base.getScheme().equals(uri.getScheme()) || !base.getAuthority().equals(uri.getAuthority()))
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid image origin"));
        return http.sendAsync(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofByteArray(), ImagePolicy.MAX_BYTES))
            .thenApply(response -> {
                byte[] bytes = response.body();
                // Only 200 counts as success; other 2xx statuses fail as invalid_image.
                if (response.statusCode() != 200) throw new CompletionException(new IllegalStateException("invalid_image"));
                return bytes;
            });
    }

    @Override public void close() {
        // compareAndSet makes the shutdown run once even under concurrent calls, and the token is
        // cleared first.
        if (closed.compareAndSet(false, true)) {
            token = "";
            http.shutdownNow();
            workers.shutdownNow();
        }
    }

    public static JsonObject object(String... pairs) {
        JsonObject result = new JsonObject();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) result.addProperty(pairs[i], pairs[i + 1]);
        return result;
    }

    public static String string(JsonObject object, String key, String fallback) {
        // A missing or JSON null member gives the fallback.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    public static boolean bool(JsonObject object, String key) {
        // Missing or null members read as false.
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }
}
