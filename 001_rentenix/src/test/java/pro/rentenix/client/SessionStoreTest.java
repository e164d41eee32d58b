/*
 * Checks SessionStore's on-disk session handling. A saved file is readable only by its owner and
 * is tied to a canonical API origin. Scoped file names follow that canonical form. Invalid
 * sessions, corrupt contents and symbolic links are refused. The POSIX permission checks need a
 * file system that supports POSIX attributes.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionStoreTest {
    /**
     * Reuses the session from JoinAdmissionRequestTest so both tests share one valid account, name
     * and token.
     */
    static final SessionStore.Session SESSION = JoinAdmissionRequestTest.SESSION;
    static final URI API = URI.create("https://api.example");
    @TempDir Path directory;

    @Test void savesAnOwnerOnlySessionBoundToItsOrigin() throws Exception {
        var file = SessionStore.scopedFile(directory.resolve("rentenix"), API);
        var store = new SessionStore(file, API);
        store.save(SESSION);
        assertEquals(SESSION, store.read());
        // The file must be rw for the owner only, and the parent directory created for it rwx for
        // the owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.getParent())));
        // The origin is stored in canonical form with the default port written out.
        assertTrue(Files.readString(file).contains("\"origin\":\"https://api.example:443\""));
        // A store for another origin reads nothing, while a store built without an origin reads
        // the same file regardless.
        assertNull(new SessionStore(file, URI.create("https://other.example")).read());
        assertEquals(SESSION, new SessionStore(file).read());
        store.clear();
        assertNull(store.read());
        // The record's toString must not contain the token.
        assertFalse(SESSION.toString().contains(SESSION.token()));
    }

    @Test void scopedFilesFollowTheCanonicalOrigin() {
        var file = SessionStore.scopedFile(directory, API);
        // The name is "session-" plus 64 lowercase hex characters, the same for every spelling of
        // one canonical origin.
        assertTrue(file.getFileName().toString().matches("session-[0-9a-f]{64}\\.json"));
        // Scheme and host case, an explicit default port and a path do not change the file. A
        // different scheme or port does.
        assertEquals(file, SessionStore.scopedFile(directory, URI.create("HTTPS://API.example:443/path")));
        assertNotEquals(file, SessionStore.scopedFile(directory, URI.create("http://api.example")));
        assertNotEquals(file, SessionStore.scopedFile(directory, URI.create("https://api.example:8443")));
        // IPv6 hosts keep their brackets and get the default port added.
        assertEquals("http://[::1]:80", SessionStore.canonicalOrigin(URI.create("http://[::1]")));
        // An unsupported scheme, user info and an opaque URI are each rejected.
        for (var bad : new String[] {"ftp://api.example", "https://u@api.example", "mailto:a@b.example"})
            assertThrows(IllegalArgumentException.class, () -> SessionStore.canonicalOrigin(URI.create(bad)), bad);
    }

    @Test void refusesMalformedSessionsAndFiles() throws Exception {
        // Records reject bad fields when built: an account id of "ABCDEF", a two-letter name and a
        // five-character token.
        assertThrows(IllegalArgumentException.class, () -> new SessionStore.Session("ABCDEF", "Steve", "token-123456"));
        assertThrows(IllegalArgumentException.class, () -> new SessionStore.Session(SESSION.accountId(), "St", "token-123456"));
        assertThrows(IllegalArgumentException.class, () -> new SessionStore.Session(SESSION.accountId(), "Steve", "short"));
        var file = directory.resolve("session.json");
        var store = new SessionStore(file);
        // Tokens containing spaces and tokens of 5000 characters make read() return null instead
        // of throwing.
        Files.writeString(file, "{\"accountId\":\"" + SESSION.accountId() + "\",\"name\":\"Steve\",\"token\":\"a b c d e f\"}");
        assertNull(store.read());
        Files.writeString(file, "{\"accountId\":\"" + SESSION.accountId() + "\",\"name\":\"Steve\",\"token\":\"" + "t".repeat(5000) + "\"}");
        assertNull(store.read());
        Files.delete(file);
        var real = directory.resolve("real.json");
        // The link target is a valid session written by its own store. Reading through the link
        // still returns null, and saving through it throws.
        new SessionStore(real).save(SESSION);
        Files.createSymbolicLink(file, real);
        assertNull(store.read());
        assertThrows(IOException.class, () -> store.save(SESSION));
    }
}
