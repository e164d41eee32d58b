/*
 * Runs one launcher session in a root directory and supervises the hosted game process it starts.
 * The constructor loads any stored account and takes an exclusive file lock on the root. run()
 * then refreshes the client jar, installs the game, and picks a startup Space. In prepare-only
 * mode it writes a launch plan and returns; otherwise it starts a loopback control HTTP server,
 * launches the game with that server's URL and token in its environment, and waits for the game to
 * exit. The game then drives sign-in, Space switches and engine transitions through control
 * endpoints, which share the state fields under `lock`. Revision counters let results that finish
 * late be dropped, and close() stops the child, the server and the executors before it releases
 * the lock.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one session's shared state. Control handlers, the switch worker, the prefetch worker and
 * run() all read and write it, so mutable session fields are only changed while `lock` is held.
 * Callers must invoke close() to release the directory lock.
 */
final class Supervisor implements AutoCloseable {
  final Main.Options options;
  final JsonHttp http;
  final FilesStore files;
  PacksStore packs;
  final java.nio.file.Path sessionFile;
  final java.nio.file.Path nativeSession;
  final java.nio.channels.FileChannel instanceChannel;
  final java.nio.channels.FileLock instanceLock;
  /**
   * 32 random bytes, encoded as unpadded URL-safe Base64 (43 characters). Every control request
   * must send it as "Bearer <token>", and it is registered in sensitiveTokens so it never reaches
   * game.log or error text.
   */
  final String controlToken = java.util.Base64.getUrlEncoder().withoutPadding()
      .encodeToString(new SecureRandom().generateSeed(32));
  /**
   * One thread runs switchSpace tasks, so two switches never stage at the same time; close() stops
   * it with shutdownNow.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Prefetch runs on a daemon thread, so an unfinished cache download does not keep the JVM alive
   * after run() returns.
   */
  final ExecutorService cacheWorker = Executors.newSingleThreadExecutor(
      Thread.ofPlatform().daemon(true).name("rentenix-cache").factory());
  /**
   * Flipped once by startPrefetch, so the background prefetch is submitted at most once per
   * session.
   */
  final AtomicBoolean prefetchStarted = new AtomicBoolean();
  volatile java.util.concurrent.Future<?> prefetchTask;
  /**
   * A concurrent set, because control handlers add to it while the log thread and errorReason
   * iterate over it. Entries are never removed, so older tokens stay redacted after a sign-in
   * change.
   */
  final java.util.Set<String> sensitiveTokens = java.util.concurrent.ConcurrentHashMap.newKeySet();
  final AtomicBoolean closed = new AtomicBoolean();
  /**
   * `lock` guards the session state fields below. `childLock` orders starting the child and
   * submitting prefetch against close(), so nothing new starts once close() has taken its
   * snapshot.
   */
  final Object lock = new Object();
  final Object childLock = new Object();
  /**
   * Both are assigned only by startControl; in prepare-only mode they stay null, and close()
   * checks for that.
   */
  HttpServer control;
  ExecutorService controlWorkers;

  OfficialInstaller.Installation installation;
  java.nio.file.Path activeProfile;
  java.nio.file.Path gameDir;
  PackManifest active;
  PackManifest pending;
  java.nio.file.Path pendingProfile;
  JsonObject identity;
  /**
   * identityRevision grows on each accepted account change; appliedIdentityRevision is the value
   * the game last confirmed through /identity-applied or that was current at launch.
   */
  long identityRevision;
  /**
   * Tags each /identity request so that a slower verification cannot overwrite a newer sign-in or
   * a logout.
   */
  long identityRequestRevision;
  long appliedIdentityRevision;
  /**
   * Tags each switch; identity changes, logouts and new switches increment it, so switchSpace and
   * transitionPlan results carrying an older number are ignored.
   */
  long switchRevision;
  /**
   * Values set in this class: "preparing", "ready", "unavailable", "error" and "transitioning".
   */
  String phase = "preparing";
  String message = "Minecraft";
  String currentSpace = "";
  String revision = "";
  String address = "";
  String launchedName = "RenteNixPlayer";
  List<String> resourcePacks = List.of();
  List<String> previousResourcePacks = List.of();
  double progress;
  boolean busy;
  boolean readyToRestart;
  boolean restartRequested;
  boolean connectReady;
  boolean resourceReload;
  boolean hostLaunched;
  boolean hostRegistered;
  boolean engineReady;
  boolean readyToTransition;
  boolean transitionInProgress;
  boolean autoConnect;
  /**
   * Starts at 1 and is incremented for each transition plan; /engine-ready and /connect-consumed
   * must quote the current value.
   */
  long engineRevision = 1;
  /**
   * The number of engine start-ups the host has reported; /host-ready resets it to 0.
   */
  long hostGeneration;
  /**
   * Volatile because close(), the smoke watchdog and control handlers read it from threads other
   * than the one that assigns it in run().
   */
  volatile Process child;

  Supervisor(Main.Options options) throws IOException {
    this.options = options;
    http = new JsonHttp(options.api());
    Files.createDirectories(options.root());
    files = new FilesStore(options.root(), http);
    packs = new PacksStore(options.root(), options.shell(), files);
    // The session path is derived from the root and the API origin, so each origin keeps its own
    // account file.
    sessionFile = OriginCredentials.sessionPath(options.root(), http.apiOrigin);
    FilesStore.noSymlinks(options.root(), sessionFile);
    Files.createDirectories(sessionFile.getParent());
    FilesStore.restrict(sessionFile.getParent());
    // An external session file may be named through the environment; a value that is not a valid
    // path is ignored and leaves nativeSession null.
    java.nio.file.Path parsedNativeSession = null;
    try {
      var externalSession = System.getenv("RENTENIX_SESSION_FILE");
      if (externalSession != null) parsedNativeSession = java.nio.file.Path.of(externalSession).toAbsolutePath().normalize();
    } catch (java.nio.file.InvalidPathException ignored) {}
    nativeSession = parsedNativeSession;
    // A stored account that is over 16384 bytes, unreadable, bound to another origin or invalid is
    // dropped silently, and the session starts signed out.
    if (Files.exists(sessionFile)) try {
      if (Files.size(sessionFile) > 16384)
        throw new IOException("Invalid account file size");
      identity = boundIdentity(JsonParser.parseString(Files.readString(sessionFile)).getAsJsonObject());
      FilesStore.restrict(sessionFile);
    } catch (RuntimeException | IOException ignored) { identity = null; }
    var lockFile = options.root().resolve("runtime.lock");
    FilesStore.noSymlinks(options.root(), lockFile);
    // tryLock returns null when another process holds the lock and throws
    // OverlappingFileLockException when this JVM already holds it. Both cases count as a second
    // instance, and the channel is closed before failing so it does not stay open.
    instanceChannel = java.nio.channels.FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    java.nio.channels.FileLock acquired;
    try { acquired = instanceChannel.tryLock(); }
    catch (java.nio.channels.OverlappingFileLockException alreadyHeld) { acquired = null; }
    if (acquired == null) {
      instanceChannel.close();
      throw new IOException("RenteNix is already running in this directory");
    }
    instanceLock = acquired;
    // Both secrets are registered before any log line or error text can be produced.
    sensitiveTokens.add(controlToken);
    if (identity != null) sensitiveTokens.add(identity.get("token").getAsString());
  }

  void run() throws Exception {
    // The external session is imported first, so the identity it supplies is the one used for the
    // launch name below.
    importNativeSession(nativeSession);
    refreshClient();
    installation = new OfficialInstaller(options.root(), files, http, this::progress).install();
    prepareStartup();
    // Prepare-only runs prefetch with progress output, verify the launch command can be built,
    // write launch-plan.json and return. No control server or game process is started.
    if (options.prepareOnly()) {
      prefetch();
      var prepared = LaunchPlan.command(installation, gameDir, activeProfile, nickname(), null, options.memory());
      var result = new JsonObject();
      result.addProperty("minecraft", OfficialInstaller.MINECRAFT);
      result.addProperty("fabric", OfficialInstaller.FABRIC);
      result.addProperty("java", Runtime.version().feature());
      result.addProperty("launchPlanVerified", true);
      result.addProperty("windowStarted", false);
      result.add("command", JsonHttp.GSON.toJsonTree(prepared));
      FilesStore.write(options.root().resolve("launch-plan.json"), JsonHttp.GSON.toJson(result), false);
      progress("RenteNix ready", 1);
      return;
    }
    // The control server must be running before the launch, because its port is put into the
    // child's environment below.
    startControl();
    synchronized (lock) {
      phase = "ready";
      message = "RenteNix";
      progress = 1;
    }
    java.nio.file.Path launchProfile;
    PackManifest launchManifest;
    // From here on, control handlers can change the identity, so the launch name and active
    // profile are snapshotted under the lock.
    synchronized (lock) {
      markIdentityLaunched();
      launchProfile = activeProfile;
      launchManifest = active;
    }
    // The first engine plan is handed to the host through this file; the symlink check runs before
    // the write.
    var initialPlanFile = options.root().resolve("host-initial-plan.json");
    FilesStore.noSymlinks(options.root(), initialPlanFile);
    var initialPlan = LaunchPlan.engine(installation, gameDir, launchProfile, launchedName,
        options.memory(), engineRevision);
    HostedClient.verify(launchProfile.resolve("mods/rentenix-client.jar"));
    FilesStore.write(initialPlanFile, JsonHttp.GSON.toJson(initialPlan.json()), true);
    var runtimeJar = java.nio.file.Path.of(
        Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    var command = new ArrayList<>(LaunchPlan.hostedCommand(installation, gameDir, launchProfile,
        launchedName, options.memory(), runtimeJar, initialPlanFile));
    // Set before the process starts, so /host-ready from the child is accepted once it is up;
    // /restart refuses while this is true.
    hostLaunched = true;
    if (options.cloudSmoke()) {
      var smoke = java.nio.file.Path.of(System.getenv().getOrDefault(
          "RENTENIX_SMOKE_DIR", options.root().resolve("smoke").toString())).toAbsolutePath();
      Files.createDirectories(smoke);
      command.add(1, "-Dgameside.smoke=" + smoke);
    }
    // stderr is merged into stdout, so the single recorder thread captures both streams in
    // game.log.
    var builder = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true);
    var variables = builder.environment();
    // Sanitizing happens first so the RenteNix variables added below are not stripped.
    LaunchSecurity.sanitizeEnvironment(variables);
    variables.put("RENTENIX_CONTROL_URL", "http://127.0.0.1:" + control.getAddress().getPort());
    variables.put("RENTENIX_CONTROL_TOKEN", controlToken);
    variables.put("RENTENIX_SESSION_FILE", sessionFile.toString());
    variables.put("RENTENIX_API_URL", options.api());
    variables.put("RENTENIX_LANGUAGE", options.language());
    if (options.cloudSmoke()) variables.put("RENTENIX_SMOKE_DIR", System.getenv().getOrDefault(
        "RENTENIX_SMOKE_DIR", options.root().resolve("smoke").toString()));
    // The closed check and the start happen under childLock. Either close() sees the new child and
    // destroys it, or the launch is refused here, so no game process outlives close().
    synchronized (childLock) {
      if (closed.get()) throw new IOException("RenteNix runtime stopped");
      verifyManagedProfile(launchProfile, launchManifest);
      child = builder.start();
    }
    // Marker line on stdout, written and flushed right after the process starts; progress lines
    // use the same stream.
    System.out.println("RENTENIX_GAME_STARTED");
    System.out.flush();
    // Prefetch is submitted only after launch, so caching other Spaces does not delay the game
    // window.
    startPrefetch();
    // Smoke runs get a hard time limit so a stuck client cannot hang the test.
    if (options.cloudSmoke()) { var started = child; Thread.ofVirtual().start(() -> {
      boolean transitions = "1".equals(System.getenv("RENTENIX_SMOKE_TRANSITIONS"));
      boolean fullMesh = "1".equals(System.getenv("RENTENIX_SMOKE_WORLD_TRANSITIONS"));
      // The limit is 300 s by default, 900 s with transitions, and 1800 s with world transitions
      // as well. When it expires the child gets destroy(), then 10 more seconds before
      // destroyForcibly().
      long limit = transitions ? (fullMesh ? 1800 : 900) : 300; try {
      if (!started.waitFor(limit, java.util.concurrent.TimeUnit.SECONDS)) { started.destroy();
        if (!started.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) started.destroyForcibly(); }
    } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); } }); }
    // The recorder is joined after the exit, so the last output lines are in game.log before a
    // nonzero exit code is reported.
    var recorder = startChildRecorder(child);
    var exit = child.waitFor();
    recorder.join();
    if (exit != 0) throw new IOException("Minecraft stopped with exit code " + exit + "; see game.log");
  }

  /**
   * Called before launching or handing out a plan; a profile that no longer matches its manifest
   * stops the operation.
   */
  void verifyManagedProfile(java.nio.file.Path profile, PackManifest expected) throws IOException {
    if (!packs.valid(profile, expected))
      throw new IOException("Managed client pack changed; restart RenteNix to repair it");
  }

  /**
   * Starts from the cached or bundled client jar and falls back to the shell jar if that one fails
   * verification. It then tries an online refresh; a failed refresh is only logged and keeps the
   * earlier choice. The final verify must pass or startup fails, and packs is rebuilt around the
   * chosen jar. An interruption restores the interrupt flag and surfaces as IOException.
   */
  void refreshClient() throws IOException {
    var updater = new CoreUpdater(options.root(), options.shell(), files, http);
    java.nio.file.Path selected = updater.cachedOrBundled();
    try {
      HostedClient.verify(selected);
    } catch (IOException legacyClient) {
      selected = options.shell();
    }
    try {
      var updated = updater.refresh();
      HostedClient.verify(updated);
      selected = updated;
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Client update interrupted", interrupted);
    } catch (IOException | RuntimeException updaterFailure) {
      System.err.println("RenteNix: Client update unavailable (" + errorReason(updaterFailure) + ")");
    }
    HostedClient.verify(selected);
    packs = new PacksStore(options.root(), selected, files);
  }

  /**
   * Skips a missing path, the session file itself, anything that is not a regular file (symlinks
   * are not followed), and files over 16384 bytes. Parse or origin errors are logged, not thrown.
   */
  void importNativeSession(java.nio.file.Path importFile) throws IOException {
    if (importFile == null
        || importFile.toAbsolutePath().normalize().equals(sessionFile.toAbsolutePath().normalize())
        || !Files.isRegularFile(importFile, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        || Files.size(importFile) > 16384)
      return;
    JsonObject imported;
    try {
      imported = boundIdentity(JsonParser.parseString(Files.readString(importFile)).getAsJsonObject());
    } catch (IOException | RuntimeException invalidImport) {
      System.err.println("RenteNix: Invalid native session file");
      return;
    }
    // The token is registered for redaction before verification, so it stays hidden even if the
    // server rejects it.
    sensitiveTokens.add(imported.get("token").getAsString());
    // An identical identity is not verified or saved again, and identityRevision stays unchanged.
    if (identity != null && imported.equals(identity)) return;
    try {
      // Only a server-verified identity is persisted and adopted; each adoption increments
      // identityRevision. A rejection leaves the stored account in place.
      verifyIdentity(imported);
      FilesStore.write(sessionFile, JsonHttp.GSON.toJson(imported), true);
      identity = imported;
      identityRevision++;
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Native session verification interrupted", interrupted);
    } catch (IOException | RuntimeException nativeRejected) {
      System.err.println("RenteNix: Native session unavailable (" + errorReason(nativeRejected) + ")");
    }
  }

  /**
   * Queries /api/session with the candidate token. A 401 or 403 becomes IdentityRejected, and
   * other HTTP failures are rethrown unchanged. The reply must carry string account.id and
   * account.name equal to the candidate's accountId and name; otherwise the candidate is rejected.
   */
  private void verifyIdentity(JsonObject candidate) throws IOException, InterruptedException {
    JsonObject session;
    try {
      session = http.sameOriginObject(http.apiOrigin.resolve("/api/session").toString(),
          candidate.get("token").getAsString());
    } catch (JsonHttp.HttpStatusException rejection) {
      if (rejection.status == 401 || rejection.status == 403) throw new IdentityRejected();
      throw rejection;
    }
    var accountValue = session.get("account");
    if (accountValue == null || !accountValue.isJsonObject()) throw new IdentityRejected();
    var account = accountValue.getAsJsonObject();
    var accountId = account.get("id");
    var accountName = account.get("name");
    if (accountId == null || accountName == null
        || !accountId.isJsonPrimitive() || !accountId.getAsJsonPrimitive().isString()
        || !accountName.isJsonPrimitive() || !accountName.getAsJsonPrimitive().isString()
        || !candidate.get("accountId").getAsString().equals(accountId.getAsString())
        || !candidate.get("name").getAsString().equals(accountName.getAsString()))
      throw new IdentityRejected();
  }

  /**
   * The stored "origin" must be a string equal to the current API origin. validateIdentity
   * rebuilds the object from accountId, name and token only, and origin is then added back, so the
   * result has exactly those four properties.
   */
  private JsonObject boundIdentity(JsonObject candidate) throws IOException {
    var declaredOrigin = candidate.get("origin");
    if (declaredOrigin == null || !declaredOrigin.isJsonPrimitive()
        || !declaredOrigin.getAsJsonPrimitive().isString()
        || !OriginCredentials.origin(http.apiOrigin).equals(declaredOrigin.getAsString()))
      throw new IOException("Account file belongs to a different origin");
    var identity = validateIdentity(candidate);
    identity.addProperty("origin", OriginCredentials.origin(http.apiOrigin));
    return identity;
  }

  /**
   * Lets the /identity handler answer 401 for an account the server refused and 503 for other
   * verification failures.
   */
  private static final class IdentityRejected extends IOException {
    IdentityRejected() { super("Account session was not verified"); }
  }

  /**
   * Appends the child's combined output to game.log line by line. It replaces every registered
   * token with "[redacted]" before each write and flushes each line. Tokens registered later apply
   * only to lines read after they were added.
   */
  Thread startChildRecorder(Process watched) {
    return Thread.ofPlatform().daemon(true).name("rentenix-game-log").start(() -> {
      try (var reader = watched.inputReader(); var out = Files.newBufferedWriter(options.root().resolve("game.log"),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        FilesStore.restrict(options.root().resolve("game.log"));
        String line;
        while ((line = reader.readLine()) != null) {
          for (var token : sensitiveTokens) line = line.replace(token, "[redacted]");
          out.write(line);
          out.newLine();
          out.flush();
        }
      } catch (IOException e) {
        System.err.println("RenteNix: Unable to record client log");
      }
    });
  }

  /**
   * The closed check and submission run under childLock, so close() either sees prefetchTask and
   * cancels it, or no task is submitted. A rejection caused by shutdown during close() is
   * swallowed; any other rejection is rethrown.
   */
  void startPrefetch() {
    synchronized (childLock) {
      if (closed.get() || !prefetchStarted.compareAndSet(false, true)) return;
      try {
        prefetchTask = cacheWorker.submit(() -> prefetch(false));
      } catch (RejectedExecutionException shuttingDown) {
        if (!closed.get()) throw shuttingDown;
      }
    }
  }

  void prefetch() {
    prefetch(true);
  }

  /**
   * Fetches the Space catalog and stages every Space in order. An id that fails the pattern aborts
   * the whole loop, while a failure for one Space is logged and the next one is tried. The loop
   * stops quietly once closed or interrupted. Progress is printed only when reportProgress is
   * true, which is the prepare-only path.
   */
  private void prefetch(boolean reportProgress) {
    try {
      var catalog = http.object(options.api() + "/api/game/spaces");
      var spaces = catalog.getAsJsonArray("spaces");
      if (spaces == null) throw new IOException("Space catalog must contain a spaces array");
      for (var value : spaces) {
        if (closed.get() || Thread.currentThread().isInterrupted()) return;
        String id = value.getAsJsonObject().get("id").getAsString();
        // The pattern needs a lowercase letter or digit followed by 1 to 47 lowercase letters,
        // digits or hyphens, giving 2 to 48 characters. "lobby-1" passes; "a" and "-x" do not.
        if (!id.matches("[a-z0-9][a-z0-9-]{1,47}")) throw new IOException("Invalid Space catalog");
        try {
          var manifest = fetchManifest(id);
          packs.stage(manifest, fraction -> { if (reportProgress) progress("Space " + id, fraction); });
        } catch (IOException cacheFailure) {
          if (closed.get()) return;
          System.err.println("RenteNix: Space cache unavailable: " + id + " (" + errorReason(cacheFailure) + ")");
        }
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    } catch (Exception cacheFailure) {
      if (!closed.get()) System.err.println("RenteNix: Space cache unavailable (" + errorReason(cacheFailure) + ")");
    }
  }

  java.nio.file.Path baseGameDir() { return options.root().resolve("instances").resolve("_base"); }

  /**
   * Resets the base instance from its own marker file, then makes the base profile active with no
   * manifest. This is the state kept when no startup Space can be activated.
   */
  void restoreBase() throws IOException {
    resetBase();
    active = null;
    activeProfile = packs.base();
    gameDir = baseGameDir();
    Files.createDirectories(gameDir);
  }

  /**
   * Chooses the startup Space. If the catalog fetch fails, the base state is kept and the error is
   * logged. A catalog without a spaces array, with more than 128 entries, or with a malformed
   * entry fails startup. The first candidate whose manifest is still enabled is activated with
   * cleared connection fields and saved as the next startup Space. A staging error for a candidate
   * is not caught here and ends startup.
   */
  void prepareStartup() throws IOException, InterruptedException {
    restoreBase();
    JsonObject catalog;
    try {
      catalog = http.sameOriginObject(options.api() + "/api/game/spaces", null);
    } catch (IOException catalogFailure) {
      System.err.println("RenteNix: Startup Space unavailable (" + errorReason(catalogFailure) + ")");
      return;
    }
    var spaces = catalog.getAsJsonArray("spaces");
    if (spaces == null || spaces.size() > 128) throw new IOException("Invalid startup Space catalog");
    java.util.SortedSet<String> enabled = new java.util.TreeSet<>();
    try {
      for (var value : spaces) {
        var space = value.getAsJsonObject();
        var id = space.get("id").getAsString();
        if (!id.matches("[a-z0-9][a-z0-9-]{1,47}"))
          throw new IOException("Invalid startup Space identifier");
        // Only a real JSON boolean true enables a Space; a string "true" or a missing field leaves
        // it out.
        if (space.has("connectEnabled") && space.get("connectEnabled").isJsonPrimitive()
            && space.get("connectEnabled").getAsJsonPrimitive().isBoolean()
            && space.get("connectEnabled").getAsBoolean()) enabled.add(id);
      }
    } catch (RuntimeException invalidCatalog) {
      throw new IOException("Invalid startup Space catalog", invalidCatalog);
    }
    // The last used Space is tried first; the rest follow in sorted order.
    var saved = startupSpace();
    var candidates = new ArrayList<>(enabled);
    if (enabled.contains(saved)) {
      candidates.remove(saved);
      candidates.addFirst(saved);
    }
    for (var candidate : candidates) {
      var staged = stageCurrent(candidate, value -> progress("Space " + candidate, value));
      var manifest = staged.manifest();
      // A Space can be disabled between the catalog fetch and staging; it is skipped, and the next
      // candidate is tried.
      if (!manifest.enabled()) continue;
      var instanceDir = options.root().resolve("instances").resolve(candidate);
      packs.activate(manifest, staged.profile(), instanceDir, persistedPack(instanceDir));
      active = manifest;
      activeProfile = staged.profile();
      gameDir = instanceDir;
      resourcePacks = packNames(manifest);
      previousResourcePacks = List.of();
      currentSpace = "";
      revision = "";
      address = "";
      connectReady = false;
      resourceReload = false;
      readyToRestart = false;
      rememberStartupSpace(candidate);
      break;
    }
  }

  private java.nio.file.Path startupSpaceFile() throws IOException {
    var file = options.root().resolve("startup-space.json");
    FilesStore.noSymlinks(options.root(), file);
    return file;
  }

  /**
   * Returns "" for a missing file, one over 2048 bytes, a different origin, an id failing the
   * pattern, or malformed JSON. "" never matches an enabled id, so it selects nothing.
   */
  private String startupSpace() throws IOException {
    var file = startupSpaceFile();
    if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        || Files.size(file) > 2048) return "";
    try {
      var value = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
      if (!OriginCredentials.origin(http.apiOrigin).equals(value.get("origin").getAsString())) return "";
      var id = value.get("spaceId").getAsString();
      return id.matches("[a-z0-9][a-z0-9-]{1,47}") ? id : "";
    } catch (RuntimeException invalid) {
      return "";
    }
  }

  /**
   * A failed save is only logged; it affects only the order of startup candidates next time.
   */
  private void rememberStartupSpace(String id) {
    try {
      FilesStore.write(startupSpaceFile(), JsonHttp.GSON.toJson(Map.of(
          "origin", OriginCredentials.origin(http.apiOrigin),
          "spaceId", id)), false);
    } catch (IOException unavailable) {
      System.err.println("RenteNix: Unable to save startup Space ("
          + errorReason(unavailable) + ")");
    }
  }

  /**
   * With no marker file there is nothing to reset. A marker is parsed against its own spaceId, and
   * malformed JSON or fields surface as IOException so startup fails instead of running on an
   * unknown base.
   */
  private void resetBase() throws IOException {
    var directory = baseGameDir();
    var manifestFile = directory.resolve("rentenix-pack.json");
    FilesStore.noSymlinks(options.root(), manifestFile);
    if (!Files.exists(manifestFile)) return;
    try {
      var value = JsonParser.parseString(Files.readString(manifestFile)).getAsJsonObject();
      var previous = PackManifest.parse(value, value.get("spaceId").getAsString(), http);
      packs.reset(directory, previous);
    } catch (RuntimeException invalidManifest) {
      throw new IOException("Invalid base instance configuration", invalidManifest);
    }
  }

  /**
   * Builds "SimpleClassName: message". A null message becomes a generic text, and every registered
   * token is replaced with "[redacted]" before Main.clean runs. Example: an IOException whose
   * message contains the control token yields "IOException: ... [redacted] ...".
   */
  String errorReason(Throwable failure) {
    var reason = failure.getMessage();
    if (reason == null) reason = "Runtime operation failed";
    for (var secret : sensitiveTokens) reason = reason.replace(secret, "[redacted]");
    return failure.getClass().getSimpleName() + ": " + Main.clean(reason);
  }

  /**
   * The Space id is placed in the manifest URL path; callers validate it against the id pattern
   * first. The third argument passed is 4 * 1024 * 1024 = 4194304.
   */
  private PackManifest fetchManifest(String space) throws IOException, InterruptedException {
    var value = http.sameOriginObject(options.api() + "/api/game/spaces/" + space + "/manifest",
        null, 4 * 1024 * 1024);
    return PackManifest.parse(value, space, http);
  }

  /**
   * Returns the manifest last written into an instance directory, or null when none exists, so
   * activate can compare against it. A marker over 1048576 bytes or one that does not parse fails
   * the operation.
   */
  private PackManifest persistedPack(java.nio.file.Path instanceDir) throws IOException {
    var marker = instanceDir.resolve("rentenix-pack.json");
    FilesStore.noSymlinks(options.root(), marker);
    if (!Files.exists(marker)) return null;
    if (Files.size(marker) > 1024 * 1024)
      throw new IOException("Invalid previous Space configuration size");
    try {
      var value = JsonParser.parseString(Files.readString(marker)).getAsJsonObject();
      return PackManifest.parse(value, value.get("spaceId").getAsString(), http);
    } catch (RuntimeException invalidManifest) {
      throw new IOException("Invalid previous Space configuration", invalidManifest);
    }
  }

  /**
   * profile is null when the manifest is disabled, because nothing is staged in that case.
   */
  private record StagedPack(PackManifest manifest, java.nio.file.Path profile) {}

  /**
   * Stages a Space so that the files on disk match a manifest that is still current afterwards.
   * After each staging the manifest is fetched again. It is accepted only if both revision and
   * source are unchanged; otherwise the newer manifest is staged. Example: staged r1, refetch
   * shows r2, stage r2, refetch shows r2, return r2. After three mismatches the operation fails.
   */
  private StagedPack stageCurrent(String space, java.util.function.Consumer<Double> reporter)
      throws IOException, InterruptedException {
    var manifest = fetchManifest(space);
    // The manifest is fetched again after staging; if it changed meanwhile, staging is repeated.
    for (var attempt = 0; attempt < 3; attempt++) {
      // Checked at each attempt, so close() or an interrupt stops a retry loop between downloads.
      if (closed.get() || Thread.currentThread().isInterrupted())
        throw new InterruptedException("Space preparation cancelled");
      if (!manifest.enabled()) return new StagedPack(manifest, null);
      var staged = packs.stage(manifest, reporter);
      var current = fetchManifest(space);
      if (current.revision().equals(manifest.revision())
          && current.source().equals(manifest.source()))
        return new StagedPack(current, staged);
      manifest = current;
    }
    throw new IOException("Space changed during download; try again");
  }

  /**
   * Lists resource-kind files as "file/" plus the file name. Example: "resourcepacks/ui.zip"
   * becomes "file/ui.zip". A null manifest gives an empty list.
   */
  private static List<String> packNames(PackManifest manifest) {
    return manifest == null ? List.of() : manifest.files().stream()
        .filter(file -> file.kind().equals("resource"))
        .map(file -> "file/" + java.nio.file.Path.of(file.path()).getFileName()).toList();
  }

  /**
   * Runs on `worker` for a /switch request. Staging happens outside the lock; the result is
   * applied only if operation still equals switchRevision, identity is set and the runtime is
   * open. Different mods or configurations make the Space pending: with a registered host it waits
   * for a transition, otherwise for a restart. Otherwise the new files are activated into the
   * current game directory at once.
   */
  private void switchSpace(String space, long operation) {
    try {
      var staged = stageCurrent(space, value -> {
        synchronized (lock) {
          // Progress from a superseded switch is not shown, so it cannot overwrite the progress of
          // a newer switch.
          if (operation == switchRevision) progress("Space " + space, value);
        }
      });
      var manifest = staged.manifest();
      var profile = staged.profile();
      synchronized (lock) {
        if (operation != switchRevision || identity == null || closed.get()) return;
        if (!manifest.enabled()) {
          phase = "unavailable";
          message = space;
          progress = 1;
          busy = false;
          connectReady = false;
          return;
        }
        boolean modsUnchanged = manifest.sameMods(active) && manifest.sameConfigurations(active);
        if (!modsUnchanged) {
          pending = manifest;
          pendingProfile = profile;
          readyToTransition = hostRegistered;
          readyToRestart = !hostRegistered;
          resourceReload = false;
          connectReady = false;
        } else {
          // A reload that is still pending is carried forward, so switching back to the same
          // resources before the client reloaded still asks for a reload.
          boolean resourceChanged = resourceReload || !manifest.sameResources(active);
          // Example: active packs [file/a.zip], a pending reload with previous [file/old.zip]
          // gives [file/old.zip, file/a.zip]. The LinkedHashSet keeps order and drops duplicates.
          var rollback = new LinkedHashSet<>(resourceReload
              ? previousResourcePacks : List.<String>of());
          rollback.addAll(packNames(active));
          previousResourcePacks = List.copyOf(rollback);
          resourcePacks = packNames(manifest);
          packs.activate(manifest, profile, gameDir, active);
          active = manifest;
          activeProfile = profile;
          readyToRestart = false;
          readyToTransition = false;
          pending = null;
          pendingProfile = null;
          resourceReload = resourceChanged;
          // Connecting is offered only when no resource reload is needed and the game has applied
          // the current identity.
          connectReady = !resourceChanged && identityApplied();
        }
        rememberStartupSpace(space);
        currentSpace = manifest.spaceId();
        revision = manifest.revision();
        address = manifest.address();
        phase = "ready";
        message = space;
        progress = 1;
        busy = false;
      }
    } catch (Exception failure) {
      synchronized (lock) {
        if (operation != switchRevision || closed.get()) return;
        busy = false;
        phase = "error";
        message = Main.clean(failure.getMessage());
        connectReady = false;
        readyToRestart = false;
        pending = null;
        pendingProfile = null;
      }
    }
  }

  void startControl() throws IOException {
    control = HttpServer.create(new InetSocketAddress(
        InetAddress.getByName("127.0.0.1"), 0), 8);
    controlWorkers = Executors.newVirtualThreadPerTaskExecutor();
    control.createContext("/", this::handle);
    control.setExecutor(controlWorkers);
    control.start();
  }

  /**
   * Serves the child's control API. Every request must carry the exact Bearer token, compared in
   * constant time with MessageDigest.isEqual. Only GET /status is read-only; everything else must
   * be POST with a JSON object body of at most 16 KiB. Missing fields (NullPointerException) or
   * mistyped JSON become 400, other exceptions 500, and the exchange is closed in every case.
   */
  private void handle(HttpExchange exchange) throws IOException {
    try {
      var authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !java.security.MessageDigest.isEqual(
          authorization.getBytes(java.nio.charset.StandardCharsets.UTF_8),
          ("Bearer " + controlToken).getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
        respond(exchange, 401, Map.of("error", "unauthorized"));
        return;
      }
      var path = exchange.getRequestURI().getPath();
      var method = exchange.getRequestMethod();
      if (method.equals("GET") && path.equals("/status")) { synchronized (lock) {
        respond(exchange, 200, status()); } return; }
      if (!method.equals("POST")) { respond(exchange, 405,
          Map.of("error", "method_not_allowed")); return; }
      // Reads one byte past the limit (16385) so an oversized body is detected without reading all
      // of it.
      byte[] rawBody = exchange.getRequestBody().readNBytes(16 * 1024 + 1);
      if (rawBody.length > 16 * 1024) { respond(exchange, 413,
          Map.of("error", "too_large")); return; }
      // An empty body is treated as {}, so endpoints without fields accept a bare POST.
      var body = rawBody.length == 0 ? new JsonObject()
          : JsonParser.parseString(new String(rawBody,
              java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
      switch (path) {
        // Accepted once per session, and only from the launched child: its pid must match and
        // protocol must be 1. Registration resets generation counting to 0, and an already pending
        // Space now waits for a transition instead of a restart.
        case "/host-ready" -> {
          long pid = body.get("pid").getAsBigDecimal().longValueExact();
          int protocol = body.get("protocol").getAsBigDecimal().intValueExact();
          synchronized (lock) {
            if (!hostLaunched || protocol != 1
                || child == null || child.pid() != pid
                || hostRegistered) {
              respond(exchange, 409, Map.of("error", "invalid_host")); return; }
            hostRegistered = true;
            engineReady = false;
            hostGeneration = 0;
            if (pending != null) { readyToTransition = true; readyToRestart = false; }
            respond(exchange, 200, Map.of("status", "registered")); return; } }
        case "/engine-ready" -> {
          long revision = body.get("revision").getAsBigDecimal().longValueExact(); long generation =
              body.get("generation").getAsBigDecimal().longValueExact();
          synchronized (lock) {
            // A repeated report keeps the generation; a new engine must advance it by one.
            if (!hostRegistered || revision != engineRevision || generation < 1
                || generation != hostGeneration + (engineReady ? 0 : 1)) {
              respond(exchange, 409, Map.of("error", "stale_engine")); return; }
            hostGeneration = generation;
            engineReady = true;
            // A successful engine report ends any transition and makes the runtime idle again.
            transitionInProgress = false; busy = false;
            connectReady = connectionReady();
            respond(exchange, 200, status()); return; } }
        case "/transition-plan" ->
        {
          transitionPlan(exchange, body.get("generation").getAsBigDecimal().longValueExact());
          return;
        }
        case "/connect-consumed" -> {
          long revision = body.get("engineRevision").getAsBigDecimal().longValueExact();
          synchronized (lock) {
            // The connection is marked consumed only for the current engine and while connecting
            // is still offered, so a late report from an older engine cannot clear a newer
            // autoConnect.
            if (revision != engineRevision || !connectReady) {
              respond(exchange, 409, Map.of("error", "stale_connection"));
              return;
            }
            autoConnect = false;
            respond(exchange, 200, Map.of("status", "consumed"));
            return;
          }
        }
        case "/switch" -> {
          String space = body.get("spaceId").getAsString();
          // Invalid ids are rejected before any state changes or any URL is built.
          if (!space.matches("[a-z0-9][a-z0-9-]{1,47}")) {
            respond(exchange, 400, Map.of("error", "invalid_space"));
            return;
          }
          long operation;
          synchronized (lock) {
            // Only one switch may run; a pending restart or a transition also blocks switching.
            if (busy || restartRequested || transitionInProgress) {
              respond(exchange, 409, Map.of("error", "busy"));
              return;
            }
            if (identity == null) {
              respond(exchange, 401, Map.of("error", "sign_in_required"));
              return;
            }
            busy = true;
            connectReady = false;
            readyToRestart = false;
            readyToTransition = false;
            autoConnect = false;
            pending = null;
            pendingProfile = null;
            address = "";
            currentSpace = "";
            revision = "";
            phase = "preparing";
            message = space;
            progress = 0;
            // Clears everything tied to the previous Space and takes a new operation number, so
            // results of earlier switches are ignored. The reply is sent at once, and the outcome
            // is read later through /status.
            operation = ++switchRevision;
          }
          worker.submit(() -> switchSpace(space, operation));
          respond(exchange, 202, Map.of("status", "preparing"));
          return;
        }
        case "/identity" -> {
          JsonObject next;
          try {
            next = validateIdentity(body);
          } catch (IOException invalidIdentity) {
            respond(exchange, 400, Map.of("error", "invalid_identity"));
            return;
          }
          long requestRevision;
          synchronized (lock) {
            // The number is taken before the slow network check, so a newer request or a logout in
            // the meantime makes this one answer 409.
            requestRevision = ++identityRequestRevision;
          }
          sensitiveTokens.add(next.get("token").getAsString());
          try {
            // Verification runs outside the lock, so /status and other requests are not blocked by
            // the network call.
            verifyIdentity(next);
          } catch (IdentityRejected rejected) {
            respond(exchange, 401, Map.of("error", "unauthorized"));
            return;
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            respond(exchange, 503, Map.of("error", "identity_unavailable"));
            return;
          } catch (IOException unavailable) {
            respond(exchange, 503, Map.of("error", "identity_unavailable"));
            return;
          }
          synchronized (lock) {
            if (requestRevision != identityRequestRevision || closed.get()) {
              respond(exchange, 409, Map.of("error", "identity_changed"));
              return;
            }
            next.addProperty("origin", OriginCredentials.origin(http.apiOrigin));
            // The session file is written before identity is replaced; if the write fails, the
            // handler answers 500 and the old identity stays.
            FilesStore.write(sessionFile, JsonHttp.GSON.toJson(next), true);
            identity = next;
            identityRevision++;
            // switchRevision is increased too, so a switch started under the previous account
            // cannot apply its result.
            switchRevision++;
            busy = false;
            connectReady = false;
            address = "";
            pending = null;
            pendingProfile = null;
            readyToTransition = false;
            readyToRestart = false;
            autoConnect = false;
            phase = "ready";
            message = "RenteNix";
            progress = 1;
            respond(exchange, 200, identityReply("saved"));
            return;
          }
        }
        case "/logout" -> { synchronized (lock) {
          identityRequestRevision++;
          // All three counters are increased, so an in-flight /identity verification and any
          // running switch both become stale.
          identityRevision++; switchRevision++; identity = null;
          Files.deleteIfExists(sessionFile); readyToRestart = false;
          readyToTransition = false; autoConnect = false; connectReady = false; busy = false;
          pending = null; pendingProfile = null; address = "";
          currentSpace = ""; revision = ""; phase = "ready"; message = "RenteNix"; progress = 1;
          respond(exchange, 200, identityReply("saved")); return; } }
        // identityRevision must be a non-negative integral JSON number equal to the current
        // revision. A fraction makes longValueExact throw ArithmeticException, which becomes 400
        // here. A stale value answers 409.
        case "/identity-applied" -> { long value;
        try {
          var field = body.get("identityRevision");
          if (field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isNumber())
            throw new ArithmeticException();
          value = field.getAsBigDecimal().longValueExact();
          if (value < 0) throw new ArithmeticException();
        } catch (ArithmeticException invalid) {
          respond(exchange, 400, Map.of("error", "invalid_identity_revision"));
          return;
        }
        synchronized (lock) {
          if (closed.get() || value != identityRevision) {
            respond(exchange, 409, Map.of("error", "identity_changed"));
            return;
          }
          // Records the confirmation and the name the game now uses, then recomputes whether a
          // connection may be offered.
          appliedIdentityRevision = value; launchedName = nickname();
          connectReady = connectionReady();
          respond(exchange, 200, identityReply("applied")); return; } }
        // Granted only when no host has been launched, a restart has been offered and no switch is
        // running. restartRequested then blocks further switches.
        case "/restart" -> { synchronized (lock) { if (hostLaunched || !readyToRestart || busy) {
          respond(exchange, 409, Map.of("error", "not_ready")); break; } restartRequested = true;
          readyToRestart = false; }
          respond(exchange, 202, Map.of("status", "restarting")); return; }
        // Has no precondition. It clears the reload request and the rollback list, then recomputes
        // connectReady.
        case "/resource-reloaded" -> { synchronized (lock) { resourceReload = false;
          previousResourcePacks = List.of(); connectReady = connectionReady(); }
          respond(exchange, 200, Map.of("status", "ready")); return; } 
        default -> {
          respond(exchange, 404, Map.of("error", "not_found"));
          return;
        }
      }
    } catch (com.google.gson.JsonParseException | IllegalStateException
        | NullPointerException | IllegalArgumentException invalidRequest) {
      respond(exchange, 400, Map.of("error", "invalid_request"));
    } catch (Exception controlFailure) {
      respond(exchange, 500, Map.of("error", "runtime_error"));
    } finally {
      exchange.close();
    }
  }

  /**
   * Builds the next engine plan for the registered host. The engine must be ready with the quoted
   * generation, and either a transition is offered or a retry is allowed. Staging runs outside the
   * lock and is applied under it only if no newer operation, logout or close happened in between.
   * Every successful call increases engineRevision and clears engineReady, so the new engine must
   * report revision and generation again. transitionInProgress is cleared by /engine-ready, or by
   * the catch below on failure.
   */
  private void transitionPlan(HttpExchange exchange, long generation)
      throws IOException, InterruptedException {
    String space;
    long operation;
    StagedPack staged;
    Exception stagingError;
    synchronized (lock) {
      // A retry is allowed when nothing is pending and no address is set, for example after a
      // failed transition left the runtime with no Space.
      boolean retry = pending == null && address.isBlank();
      if (!hostRegistered || !engineReady || generation != hostGeneration
          || (!readyToTransition && !retry) || transitionInProgress) {
        respond(exchange, 409, Map.of("error", "transition_not_ready"));
        return;
      }
      space = pending == null ? null : pending.spaceId();
      operation = switchRevision;
      transitionInProgress = true;
      engineReady = false;
      readyToTransition = false;
      readyToRestart = false;
      connectReady = false;
      busy = true;
      phase = "transitioning";
      progress = 0;
      staged = null;
      stagingError = null;
    }
    try {
      // With no pending Space, nothing is staged and staged stays null, so the code below
      // relaunches the current profile without a server address.
      if (space != null) staged = stageCurrent(space, value -> progress("Space " + space, value));
    } catch (IOException | InterruptedException | RuntimeException failure) {
      stagingError = failure;
    }
    synchronized (lock) {
      try {
        boolean operationCurrent = operation == switchRevision
            && identity != null && !closed.get();
        if (stagingError == null && operationCurrent && staged != null
            && staged.manifest().enabled()) {
          var manifest = staged.manifest();
          var instanceDir = options.root().resolve("instances").resolve(manifest.spaceId());
          verifyManagedProfile(staged.profile(), manifest);
          // The client jar is checked only for hosted launches, because the next engine loads it
          // from this profile.
          if (hostLaunched)
            HostedClient.verify(staged.profile().resolve("mods/rentenix-client.jar"));
          packs.activate(manifest, staged.profile(), instanceDir, persistedPack(instanceDir));
          active = manifest;
          activeProfile = staged.profile();
          gameDir = instanceDir;
          currentSpace = manifest.spaceId();
          revision = manifest.revision();
          address = manifest.address();
          resourcePacks = packNames(manifest);
          previousResourcePacks = List.of();
          // A Space with resource packs requests a reload before connecting is offered.
          resourceReload = !resourcePacks.isEmpty();
          autoConnect = true;
          phase = "ready";
          message = space;
          progress = 1;
        } else {
          // The fallback still requires the current profile to match its manifest before reusing
          // it.
          verifyManagedProfile(activeProfile, active);
          address = "";
          currentSpace = "";
          revision = "";
          autoConnect = false;
          resourceReload = false;
          previousResourcePacks = List.of();
          phase = stagingError == null ? "ready" : "error";
          message = stagingError == null ? "RenteNix" : Main.clean(errorReason(stagingError));
          progress = 1;
        }
        pending = null;
        pendingProfile = null;
        // Example: 1 becomes 2, and a later /engine-ready or /connect-consumed quoting 1 then
        // answers 409.
        engineRevision++;
        markIdentityLaunched();
        var plan = LaunchPlan.engine(installation, gameDir, activeProfile, launchedName,
            options.memory(), engineRevision);
        respond(exchange, 200, plan.json());
      } catch (IOException | RuntimeException failure) {
        // A failed check or activation ends the transition, so later switches and transitions
        // are not refused for good.
        transitionInProgress = false;
        busy = false;
        throw failure;
      }
    }
  }

  /**
   * Callers hold `lock`, so the snapshot is consistent. playerUUID is the name-based (version 3,
   * MD5) UUID of "OfflinePlayer:" plus the current name.
   */
  private Map<String, Object> status() {
    var values = new LinkedHashMap<String, Object>();
    values.put("phase", phase);
    values.put("message", message);
    values.put("progress", progress);
    values.put("currentSpace", currentSpace);
    values.put("revision", revision);
    values.put("readyToTransition", readyToTransition);
    values.put("autoConnect", autoConnect);
    values.put("engineRevision", engineRevision);
    values.put("hostRegistered", hostRegistered);
    values.put("engineReady", engineReady);
    values.put("engineGeneration", hostGeneration);
    values.put("readyToRestart", readyToRestart);
    values.put("connectReady", connectReady);
    values.put("address", address);
    values.put("resourceReload", resourceReload);
    values.put("resourcePacks", resourcePacks);
    values.put("previousResourcePacks", previousResourcePacks);
    values.put("identityRevision", identityRevision);
    values.put("identityApplyRequired", !identityApplied());
    values.put("playerName", nickname());
    values.put("playerUUID", java.util.UUID.nameUUIDFromBytes(
        ("OfflinePlayer:" + nickname()).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
    return values;
  }

  /**
   * The status snapshot plus a "status" field; it also runs under the lock.
   */
  private Map<String, Object> identityReply(String result) {
    var values = status();
    values.put("status", result);
    return values;
  }

  /**
   * Callers hold `lock` (run and transitionPlan). It records that the engine being launched uses
   * the current identity and name.
   */
  void markIdentityLaunched() {
    launchedName = nickname();
    appliedIdentityRevision = identityRevision;
  }

  /**
   * Both must hold: the game confirmed the current revision, and the name it launched with equals
   * the current name.
   */
  private boolean identityApplied() {
    return appliedIdentityRevision == identityRevision && nickname().equals(launchedName);
  }

  /**
   * Every condition must hold. The engine-ready clause is ignored until a host registers, and the
   * Space fields must match the active enabled manifest, so state from an older Space cannot offer
   * a connection.
   */
  private boolean connectionReady() {
    return identity != null && identityApplied() && !busy && !readyToRestart
        && !restartRequested && !resourceReload && !readyToTransition && !transitionInProgress
        && (!hostRegistered || engineReady) && pending == null && active != null
        && active.enabled() && !address.isBlank() && currentSpace.equals(active.spaceId())
        && revision.equals(active.revision());
  }

  /**
   * Content length is the UTF-8 byte length. The body is written but not closed here; handle
   * closes the exchange afterwards.
   */
  private static void respond(HttpExchange exchange, int status, Object value) throws IOException {
    var body = JsonHttp.GSON.toJson(value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.getResponseHeaders().set("Cache-Control", "no-store");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }

  /**
   * The stored value is clamped to [0, 1], for example 1.3 becomes 1, while the printed line
   * carries the raw value. The stdout write happens outside the lock.
   */
  private void progress(String nextMessage, double value) {
    synchronized (lock) {
      message = nextMessage;
      progress = Math.max(0, Math.min(1, value));
    }
    System.out.println("RENTENIX_PROGRESS " + JsonHttp.GSON.toJson(Map.of(
        "message", nextMessage, "progress", value)));
    System.out.flush();
  }

  /**
   * A signed-out session uses the fixed default name, which also feeds playerUUID.
   */
  private String nickname() {
    return identity == null ? "RenteNixPlayer" : identity.get("name").getAsString();
  }

  /**
   * The name must be 3 to 16 letters, digits or underscores. accountId must be non-blank and at
   * most 128 characters, and the token 16 to 2048 characters with no whitespace. A missing or
   * non-primitive field becomes IOException. The result is a fresh object with only these three
   * fields, so any other input keys are dropped.
   */
  static JsonObject validateIdentity(JsonObject value) throws IOException {
    try {
      var name = value.get("name").getAsString();
      var account = value.get("accountId").getAsString();
      var token = value.get("token").getAsString();
      if (!name.matches("[A-Za-z0-9_]{3,16}") || account.isBlank() || account.length() > 128
          || token.length() < 16 || token.length() > 2048
          || token.chars().anyMatch(Character::isWhitespace))
        throw new IOException("Invalid account identity");
      var result = new JsonObject();
      result.addProperty("accountId", account);
      result.addProperty("name", name);
      result.addProperty("token", token);
      return result;
    } catch (IllegalStateException | NullPointerException malformed) {
      throw new IOException("Invalid account identity", malformed);
    }
  }

  @Override
  public void close() {
    // Only the first call does anything; later calls return at once.
    if (!closed.compareAndSet(false, true)) return;
    Process running;
    java.util.concurrent.Future<?> task;
    // Taken under childLock, so a child or prefetch task started concurrently is either seen here
    // or refused by its own closed check.
    synchronized (childLock) {
      running = child;
      task = prefetchTask;
    }
    // The child gets a normal destroy and 3 seconds to exit, then a forced kill. If interrupted,
    // it is killed at once and the interrupt flag is restored.
    if (running != null && running.isAlive()) {
      running.destroy();
      try {
        if (!running.waitFor(3, java.util.concurrent.TimeUnit.SECONDS))
          running.destroyForcibly();
      } catch (InterruptedException interrupted) {
        running.destroyForcibly();
        Thread.currentThread().interrupt();
      }
    }
    // The server is stopped with no delay, then the executors and the prefetch task are
    // interrupted. The lock is released last, so a new instance can start only after this one has
    // wound down.
    if (control != null) control.stop(0);
    worker.shutdownNow();
    if (controlWorkers != null) controlWorkers.shutdownNow();
    if (task != null) task.cancel(true);
    cacheWorker.shutdownNow();
    try {
      instanceLock.release();
      instanceChannel.close();
    } catch (IOException ignored) {}
  }
}
