/*
 * Tests ClientApi against a local Loopback server. It covers JSON requests and bearer tokens, the
 * mapping of error replies to short codes, the image and upload endpoints with their limits, and
 * the origins, paths and use after close that are refused before sending.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientApiTest {
    private Loopback server;
    private ClientApi api;

    @BeforeEach void start() throws Exception {
        server = new Loopback();
        api = new ClientApi(server.origin());
    }

    @AfterEach void stop() {
        api.close();
        server.close();
    }

    /**
     * Returns the message of the cause that a failed future ends with.
     */
    static String failure(CompletableFuture<?> future) throws Exception {
        var error = assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS)).getCause();
        return error.getMessage();
    }

    @Test void postsJsonWithBearerTokenAndReadsTheReply() throws Exception {
        server.route("/api/posts", 200, "{\"id\":7}");
        api.token("tok-12345");
        var reply = api.post("/api/posts", ClientApi.object("body", "hi")).get(10, TimeUnit.SECONDS);
        assertEquals(7, reply.get("id").getAsInt());
        var request = server.seen.getFirst();
        assertEquals("POST", request.method());
        assertEquals("Bearer tok-12345", request.authorization());
        assertEquals("{\"body\":\"hi\"}", request.body());
        // Clearing the token drops the Authorization header from later requests, as the second
        // request seen shows.
        api.token(null);
        server.route("/api/hub", 200, "{}");
        api.get("/api/hub").get(10, TimeUnit.SECONDS);
        assertNull(server.seen.get(1).authorization());
    }

    @Test void errorRepliesFailWithAShortCode() throws Exception {
        server.route("/a", 403, "{\"code\":\"banned\",\"error\":\"other\"}");
        server.route("/b", 400, "{\"error\":\"Not A Code\"}");
        server.route("/c", 500, "{}");
        server.route("/d", 200, "[1]");
        // A code field wins over error, and an error that is not a short code becomes
        // request_failed. An empty body gives http_ plus the status, an array reply gives
        // invalid_response and a path with no route gives not_found.
        assertEquals("banned", failure(api.get("/a")));
        assertEquals("request_failed", failure(api.get("/b")));
        assertEquals("http_500", failure(api.get("/c")));
        assertEquals("invalid_response", failure(api.get("/d")));
        assertEquals("not_found", failure(api.get("/missing")));
    }

    @Test void imagesAndUploadsStayOnTheirEndpoints() throws Exception {
        server.route("/api/images/1", 200, "png");
        server.route("/api/images", 201, "{\"id\":\"i1\"}");
        server.route("/api/skin", 413, "{\"code\":\"too_large\"}");
        assertEquals("png", new String(api.image("/api/images/1").get(10, TimeUnit.SECONDS)));
        assertEquals("invalid_image", failure(api.image("/api/images/2")));
        // An absolute URL on another loopback address is refused as an image origin.
        assertEquals("Invalid image origin", failure(api.image("http://127.0.0.2:1/x.png")));
        assertEquals("i1", api.upload("/api/images", new byte[] {1}).get(10, TimeUnit.SECONDS).get("id").getAsString());
        assertEquals("image/png", server.seen.getLast().contentType());
        assertEquals("too_large", failure(api.upload("/api/skin", new byte[] {1})));
        // Uploads go only to their own endpoints, so /api/posts is refused.
        assertEquals("Invalid upload", failure(api.upload("/api/posts", new byte[] {1})));
        // 8_388_609 bytes is one byte over 8 × 1024 × 1024, and the upload is refused.
        assertEquals("Invalid upload", failure(api.upload("/api/images", new byte[8_388_609])));
    }

    @Test void refusesUnsafeOriginsPathsAndUseAfterClose() throws Exception {
        // The constructor refuses plain http to a named host, localhost by name, a query and user
        // info.
        for (var origin : new String[] {"http://example.com", "http://localhost:8794", "https://a.example/?q=1", "https://u@a.example"})
            assertThrows(IllegalArgumentException.class, () -> new ClientApi(URI.create(origin)), origin);
        new ClientApi(URI.create("https://a.example")).close();
        // A scheme-relative path and a path without a leading slash are both refused.
        assertEquals("Invalid path", failure(api.get("//127.0.0.2/api")));
        assertEquals("Invalid path", failure(api.get("api")));
        api.close();
        assertEquals("client_closed", failure(api.get("/api/hub")));
        // No request reached the server in this test: every refusal above happens before sending.
        assertTrue(server.seen.isEmpty());
    }
}
