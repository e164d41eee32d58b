/*
 * Tests JsonHttp against a Loopback server. sameOriginObject fetches a JSON object only from the
 * API's own origin and sends a bearer token when one is given. It reports a 404 as
 * HttpStatusException carrying the status, and refuses bodies over a size limit or bodies that are
 * not objects. The constructor and checked accept only https URLs or the exact loopback API
 * origin.
 */
package pro.rentenix.runtime;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class JsonHttpTest {
	@Test
	void sameOriginObjectSendsTheTokenOnlyToTheApi() throws Exception {
		try (var server = new Loopback()) {
			var http = new JsonHttp(server.api() + "/");
			var url = server.put("/api/session", "{\"account\":{\"name\":\"Steve\"}}");
			// The API was given with a trailing slash, yet the session URL without one still
			// counts as the same origin.
			assertEquals("Steve", http.sameOriginObject(url, "token-1234567890").getAsJsonObject("account")
				.get("name").getAsString());
			assertEquals("/api/session Bearer token-1234567890", server.requests.getLast());
			// A foreign origin fails before any request goes out.
			assertThrows(IOException.class, () -> http.sameOriginObject("https://other.example/api/session", "t"));
			// The request log still holds only the one session fetch from above.
			assertEquals(1, server.requests.size());
			var missing = assertThrows(JsonHttp.HttpStatusException.class, () -> http.sameOriginObject(server.api() + "/nope", null));
			assertEquals(404, missing.status);
			server.put("/big", "{\"text\":\"" + "x".repeat(100) + "\"}");
			// The third argument is a byte limit: the body is 111 characters (9 + 100 + 2), so it
			// exceeds 64 but fits in 200.
			assertThrows(IOException.class, () -> http.sameOriginObject(server.api() + "/big", null, 64));
			assertEquals(100, http.sameOriginObject(server.api() + "/big", null, 200).get("text").getAsString().length());
			server.put("/list", "[]");
			assertThrows(IOException.class, () -> http.sameOriginObject(server.api() + "/list", null));
		}
	}

	@Test
	void acceptsOnlyHttpsOrTheLoopbackApi() throws IOException {
		for (var api : new String[] {"http://example.com", "http://localhost:8794", "https://a.example/api", "https://u@a.example"})
			assertThrows(IllegalArgumentException.class, () -> new JsonHttp(api), api);
		var http = new JsonHttp("http://127.0.0.1:8794");
		assertEquals("https://cdn.example/a.jar", http.checked("https://cdn.example/a.jar").toString());
		// Downloads may come from any https host or from the loopback API origin itself; a
		// different port, user info, a fragment, a file URL or unparsable text is refused.
		http.checked("http://127.0.0.1:8794/blob/a.jar");
		for (var url : new String[] {"http://cdn.example/a.jar", "http://127.0.0.1:8795/a.jar",
			"https://user@cdn.example/a.jar", "https://cdn.example/a.jar#x", "file:///etc/passwd", "not a url"})
			assertThrows(IOException.class, () -> http.checked(url), url);
	}
}
