/*
 * Reads and writes one account session as a small JSON file, optionally bound to a canonical
 * HTTP(S) origin. When an origin is set, `save` stores it in the JSON and `read` returns the
 * session only if the stored origin matches. `scopedFile` names a per-origin file from the SHA-256
 * hash of that origin. On the read side, every failure becomes `null`. Saving writes to a private
 * temporary file and then moves it over the target.
 */
package pro.rentenix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public final class SessionStore {
  private final Path file;
  /**
   * A `null` origin means an unscoped store: `save` writes no origin and `read` accepts any.
   */
  private final String origin;

  public SessionStore(Path file) {
    this.file = file;
    this.origin = null;
  }

  public SessionStore(Path file, URI origin) {
    this.file = file;
    this.origin = canonicalOrigin(origin);
  }

  public static Path scopedFile(Path directory, URI origin) {
    try {
      byte[] key = MessageDigest.getInstance("SHA-256")
        .digest(canonicalOrigin(origin).getBytes(StandardCharsets.UTF_8));
      // The hex digest is 64 characters, so the file name never contains raw host text.
      return directory.resolve("session-" + HexFormat.of().formatHex(key) + ".json");
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  static String canonicalOrigin(URI endpoint) {
    if (endpoint == null || endpoint.getScheme() == null || endpoint.getHost() == null || endpoint.getUserInfo() != null) {
      throw new IllegalArgumentException("Invalid session origin");
    }
    String scheme = endpoint.getScheme().toLowerCase(Locale.ROOT);
    String host = endpoint.getHost().toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !scheme.equals("http")) {
      throw new IllegalArgumentException("Invalid session origin");
    }
    // A colon left in the host means an IPv6 literal without brackets, and it is bracketed so the
    // port separator stays clear.
    if (host.contains(":") && !host.startsWith("[")) {
      host = "[" + host + "]";
    }
    int port = endpoint.getPort() < 0 ? (scheme.equals("https") ? 443 : 80) : endpoint.getPort();
    if (port < 1 || port > 65_535) {
      throw new IllegalArgumentException("Invalid session origin");
    }
    return scheme + "://" + host + ":" + port;
  }

  public Session read() {
    try {
      // A symlink, a non-regular file, a file over 4096 bytes or a symlinked parent is treated as
      // no session.
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
        || Files.size(file) > 4096
        || Files.isSymbolicLink(file.getParent())) {
        return null;
      }
      JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
      if (origin != null && (!data.has("origin")
        || !data.get("origin").isJsonPrimitive()
        || !data.getAsJsonPrimitive("origin").isString()
        || !origin.equals(data.get("origin").getAsString()))) {
        return null;
      }
      // Missing fields and values the `Session` constructor rejects throw runtime exceptions,
      // which the catch below turns into `null`.
      return new Session(
        data.get("accountId").getAsString(),
        data.get("name").getAsString(),
        data.get("token").getAsString()
      );
    } catch (IOException | RuntimeException error) {
      return null;
    }
  }

  public void save(Session session) throws IOException {
    Files.createDirectories(file.getParent());
    // Symlinks are checked after the directory is created, so a symlinked parent is refused before
    // anything is written into it.
    if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent())) {
      throw new IOException("Symlink session path");
    }
    if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
      // The directory is limited to its owner on POSIX file systems and left as it is on others.
      Files.setPosixFilePermissions(file.getParent(), PosixFilePermissions.fromString("rwx------"));
    }
    Path temporary = Files.createTempFile(file.getParent(), "session-", ".tmp");
    try {
      // Permissions are narrowed before any token bytes reach the temporary file.
      restrict(temporary);
      JsonObject data = ClientApi.JSON.toJsonTree(session).getAsJsonObject();
      if (origin != null) {
        data.addProperty("origin", origin);
      }
      Files.writeString(temporary, ClientApi.JSON.toJson(data), StandardOpenOption.TRUNCATE_EXISTING);
      try {
        Files.move(
          temporary,
          file,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE
        );
      } catch (AtomicMoveNotSupportedException error) {
        // Where an atomic replace is not supported, a plain replacing move is used, so a reader
        // might briefly see the file mid-replace.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
      }
      restrict(file);
    } finally {
      // After a successful move the temporary path no longer exists, so this delete only matters
      // when writing or moving failed.
      Files.deleteIfExists(temporary);
    }
  }

  public void clear() throws IOException {
    Files.deleteIfExists(file);
  }

  public record Session(String accountId, String name, String token) {
    public Session {
      // Null fields fail here with a `NullPointerException` rather than this message, and `read`
      // still maps both cases to `null`.
      if (!accountId.matches("[a-f0-9]{32}")
        || !name.matches("[A-Za-z0-9_]{3,16}")
        || !token.matches("[A-Za-z0-9_-]{8,512}")) {
        throw new IllegalArgumentException("Invalid session");
      }
    }

    @Override
    public String toString() {
      // Only the name is printed, so logging a session never exposes the token or account id.
      return "Session[" + name + "]";
    }
  }

  private static void restrict(Path path) throws IOException {
    if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
      // Owner read and write only; this has no effect on file systems without POSIX attributes.
      Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
    }
  }
}
