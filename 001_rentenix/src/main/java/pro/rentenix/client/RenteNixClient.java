/*
 * Holds the client's shared portal state: the API clients, the stored session, the space list and
 * account data. It drives browser login, logout and a realtime WebSocket. Network results arrive
 * on worker threads and reach the game thread through onMain, which drops them once the client is
 * closed or HostLink is no longer current. Each async step captures an IdentityFence of
 * identityAttempt and session, then ignores its result if either has changed since, so a late
 * reply cannot undo a cancel or logout. onInitializeClient must run before start, tick or the
 * login calls, because it creates the API clients, the store and the realtime pool.
 */
package pro.rentenix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

public final class RenteNixClient implements ClientModInitializer {
    /**
     * Set in onInitializeClient; onMain compares queued work against it, so tasks queued for a
     * replaced instance are discarded.
     */
    public static RenteNixClient INSTANCE;

    public ClientApi api;
    public ClientApi control;
    public SessionStore store;
    /**
     * Volatile because realtime listener threads read it through the identity fence in onText.
     */
    public volatile SessionStore.Session session;
    public String language = System.getenv().getOrDefault("RENTENIX_LANGUAGE", "ru");
    public JsonArray spaces = new JsonArray();
    public JsonObject account = new JsonObject();
    public String notice = "";
    private BrowserLogin login;
    private BrowserLogin.Verification verification;
    /**
     * Incremented by each login approval, cancelLogin, logoutLocal and shutdown; a fence built
     * from an older value is no longer current.
     */
    private volatile long identityAttempt;
    /**
     * True from browser approval until the identity apply finishes or fails; while it is set,
     * cancelLogin does nothing.
     */
    private boolean acceptingIdentity;
    /**
     * Moves through starting, browser, approved, verified and ready, or ends in a *_failed stage,
     * with loginFailure holding the code from failureCode.
     */
    String loginStage = "";
    String loginFailure = "";
    /**
     * Assigned only on the game thread after onOpen's checks pass, and read from listener threads
     * to reject frames from any other socket.
     */
    private volatile WebSocket socket;
    private volatile boolean closed;
    private HttpClient realtimeHttp;
    private ExecutorService realtimeWorkers;
    /**
     * The in-flight connect; connectRealtime starts no second attempt while this is not done.
     */
    private CompletableFuture<WebSocket> realtimePending;
    private RealtimeLease realtimeLease;
    private final MainDispatch mainDispatch = new MainDispatch();
    private JoinAdmission admission;
    private boolean started;
    /**
     * Earliest wall-clock time in milliseconds at which tick may start another connect.
     */
    private long reconnectAt;
    private UiPreferences preferences;

    @Override
    public void onInitializeClient() {
        SmoothTextPipeline.initialize();
        INSTANCE = this;
        String origin = System.getenv().getOrDefault("RENTENIX_API_URL", "https://portal.example");
        api = new ClientApi(URI.create(origin));
        String controlUrl = System.getenv("RENTENIX_CONTROL_URL");
        String controlToken = System.getenv("RENTENIX_CONTROL_TOKEN");
        // The control API exists only when both URL and token are set; without it, login builds an
        // offline identity locally and skips acknowledgements.
        if (controlUrl != null && controlToken != null) {
            control = new ClientApi(URI.create(controlUrl));
            control.token(controlToken);
        }
        Path config = FabricLoader.getInstance().getConfigDir().resolve("rentenix");
        String sessionFile = System.getenv("RENTENIX_SESSION_FILE");
        // An explicit session file path wins; otherwise the store file is scoped to the API
        // origin.
        store = new SessionStore(sessionFile == null ? SessionStore.scopedFile(config, api.origin()) : Path.of(sessionFile), api.origin());
        session = store.read();
        if (session != null) api.token(session.token());
        // The second path is null unless an explicit session file was given.
        preferences = new UiPreferences(config.resolve("preferences.json"), sessionFile == null ? null : Path.of(sessionFile));
        language = preferences.load(language);
        MenuScale.configure(preferences);
        realtimeWorkers = Executors.newFixedThreadPool(2, Thread.ofPlatform().name("Rentenix realtime-", 0).daemon().factory());
        // A separate client runs on the realtime pool, so shutdown can stop its threads without
        // touching the API clients.
        realtimeHttp = HttpClient.newBuilder()
                .executor(realtimeWorkers)
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        admission = JoinAdmission.initialize(this);
    }

    public void start() {
        // Only the first call does anything; later calls return at once.
        if (started) return;
        started = true;
        refreshSpaces();
        // Captured before the request, so a logout or login that completes while /api/me is
        // pending makes this reply stale.
        var fence = new IdentityFence(identityAttempt, session);
        if (session != null) api.get("/api/me").whenComplete((data, error) -> onMain(() -> {
            if (!fence.current(identityAttempt, session)) return;
            if (error == null) {
                account = data.getAsJsonObject("account");
                connectRealtime();
                refreshScreen();
                // The control status check runs only after /api/me succeeds, and it applies the
                // identity only when the supervisor reports identityApplyRequired.
                if (control != null) control.get("/status").whenComplete((status, failure) -> onMain(() -> {
                    if (fence.current(identityAttempt, session) && failure == null && ClientApi.bool(status, "identityApplyRequired")) {
                        applyIdentity(status);
                    }
                }));
            } else if (error.getCause() != null && "unauthorized".equals(error.getCause().getMessage())) {
                logoutLocal();
            } else notice = "error";
        }));
    }

    public void refreshSpaces() {
        api.get("/api/game/spaces").whenComplete((data, error) -> onMain(() -> {
            if (error == null) {
                // Reads the "spaces" array, falling back to the "servers" key.
                spaces = data.has("spaces") ? data.getAsJsonArray("spaces") : data.getAsJsonArray("servers");
                // Notices are left alone while a login runs, so its "waiting" or "error" state
                // stays visible.
                if (login == null) notice = "";
            } else if (login == null) notice = "error";
            refreshScreen();
        }));
    }

    public void beginLogin() {
        beginLogin(uri -> Util.getPlatform().openUri(uri));
    }

    private void beginLogin(Consumer<URI> browser) {
        // Only one login flow at a time; each callback below checks login != flow, so a cancelled
        // or replaced flow changes nothing.
        if (login != null) return;
        notice = "waiting";
        verification = null;
        acceptingIdentity = false;
        loginStage = "starting";
        loginFailure = "";
        var flow = new BrowserLogin();
        login = flow;
        refreshScreen();
        // The challenge callback stores the verification code and URI so the screen can show them
        // and reopen the browser.
        flow.begin(api, browser, language, "login", challenge -> onMain(() -> {
            if (login != flow) return;
            loginStage = "browser";
            verification = challenge;
            refreshScreen();
        })).whenComplete((identity, error) -> onMain(() -> {
            if (login != flow) return;
            if (error != null) {
                loginFailure = failureCode(error);
                loginStage = "device_failed";
                login = null;
                verification = null;
                notice = "error";
                refreshScreen();
                return;
            }
            loginStage = "approved";
            acceptingIdentity = true;
            refreshScreen();
            // A fresh attempt number; cancelLogin, logout or shutdown increment the counter, which
            // turns every pending reply for this attempt stale.
            long attempt = ++identityAttempt;
            // Without control, the identity is built locally from the name with an offline UUID;
            // with control, the supervisor validates account id, name and token.
            var validated = control == null ? CompletableFuture.completedFuture(ClientApi.object(
                    "playerName", identity.name(), "playerUUID", LiveIdentity.offlineUUID(identity.name())))
                    : control.post("/identity", ClientApi.object(
                            "accountId", identity.accountId(), "name", identity.name(), "token", identity.token()));
            validated.whenComplete((data, failure) -> onMain(() -> {
                if (login != flow || attempt != identityAttempt) return;
                if (failure != null) {
                    loginFailure = failureCode(failure);
                    loginStage = "supervisor_failed";
                    login = null;
                    verification = null;
                    acceptingIdentity = false;
                    notice = "error";
                    refreshScreen();
                    return;
                }
                loginStage = "verified";
                // The identity must apply before anything is saved; a failed apply leaves the
                // previous session and API token in place.
                applyIdentity(data).whenComplete((status, applyError) -> onMain(() -> {
                    if (login != flow || attempt != identityAttempt) return;
                    login = null;
                    verification = null;
                    acceptingIdentity = false;
                    if (applyError != null) {
                        loginFailure = failureCode(applyError);
                        loginStage = "apply_failed";
                        notice = "error";
                        refreshScreen();
                        return;
                    }
                    // The session is saved before it is committed in memory, so a failed save
                    // leaves session and API token unchanged.
                    try {
                        store.save(identity);
                    } catch (Exception e) {
                        loginFailure = failureCode(e);
                        loginStage = "save_failed";
                        notice = "error";
                        refreshScreen();
                        return;
                    }
                    loginStage = "ready";
                    // session and the token must be set before connectRealtime, which returns
                    // early when session is null and sends its token.
                    session = identity;
                    api.token(identity.token());
                    account = ClientApi.object("id", identity.accountId(), "name", identity.name());
                    notice = "";
                    connectRealtime();
                    refreshScreen();
                }));
            }));
        }));
    }

    /**
     * Unwraps nested CompletionException and ExecutionException layers. The message is used only
     * if it is 1 to 80 characters from lowercase letters, digits and underscore. A
     * CompletionException around IOException("invalid_skin") gives "invalid_skin";
     * IOException("Connection reset") gives "IOException".
     */
    private static String failureCode(Throwable error) {
        while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) error = error.getCause();
        String message = error.getMessage();
        return message != null && message.matches("[a-z_0-9]{1,80}") ? message : error.getClass().getSimpleName();
    }

    /**
     * Package-level access to the fence, so other classes can drop their own stale async results
     * the same way.
     */
    IdentityFence identityFence() {
        return new IdentityFence(identityAttempt, session);
    }

    boolean currentIdentity(IdentityFence fence) {
        return fence.current(identityAttempt, session);
    }

    /**
     * Never throws: every failure becomes a failed future. LiveIdentity.apply refusing yields
     * "connected_identity_change". When control is present and the data carries identityRevision,
     * the result is the control acknowledgement rather than the data.
     */
    private CompletableFuture<JsonObject> applyIdentity(JsonObject data) {
        try {
            var minecraft = Minecraft.getInstance();
            String name = ClientApi.string(data, "playerName", "");
            String uuid = ClientApi.string(data, "playerUUID", "");
            if (!LiveIdentity.apply(minecraft, name, uuid)) {
                return CompletableFuture.failedFuture(new IllegalStateException("connected_identity_change"));
            }
            if (control == null || !data.has("identityRevision")) return CompletableFuture.completedFuture(data);
            var acknowledgement = new JsonObject();
            acknowledgement.addProperty("identityRevision", data.get("identityRevision").getAsLong());
            return control.post("/identity-applied", acknowledgement);
        } catch (Exception failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    public boolean loginPending() { return login != null; }

    public boolean acceptingIdentity() { return acceptingIdentity; }

    /**
     * Empty until the browser challenge arrives.
     */
    public String loginCode() { return verification == null ? "" : verification.userCode(); }

    public void reopenLogin() { if (verification != null) Util.getPlatform().openUri(verification.uri()); }

    public void cancelLogin() {
        // Once approval is being applied, a cancel could leave the identity half-applied, so it is
        // refused.
        if (acceptingIdentity) return;
        // Incrementing the attempt makes any pending validation or apply reply stale before the
        // flow is closed.
        identityAttempt++;
        BrowserLogin flow = login;
        login = null;
        verification = null;
        notice = "";
        if (flow != null) flow.close();
        refreshScreen();
    }

    void auditBrowserLogin(Path directory) {
        // Runs only with the smoke flag set, the API pointed at the local fixture origin, and a
        // directory SmokeAudit accepts; otherwise it throws before any login starts.
        if (!"1".equals(System.getenv("RENTENIX_SMOKE_LOGIN")) || !api.origin().toString().equals("http://127.0.0.1:8794") || !SmokeAudit.ownedDirectory(directory)) {
            throw new IllegalStateException("Cloud fixture required");
        }
        // Writes the verification URI to verification.json instead of opening a browser; a write
        // failure surfaces as a CompletionException from the callback.
        beginLogin(uri -> {
            try { Files.writeString(directory.resolve("verification.json"), ClientApi.JSON.toJson(ClientApi.object("uri", uri.toString()))); }
            catch (IOException error) { throw new CompletionException(error); }
        });
    }

    public void logout() {
        var fence = new IdentityFence(identityAttempt, session);
        // Local logout runs whether the server call succeeded or failed, unless the identity
        // changed while it was pending.
        api.post("/api/logout", new JsonObject()).whenComplete((data, error) -> onMain(() -> {
            if (fence.current(identityAttempt, session)) logoutLocal();
        }));
    }

    private void logoutLocal() {
        // The fence carries a null session, matching the state this method leaves, so it stays
        // current until a new login or another logout.
        var fence = new IdentityFence(++identityAttempt, null);
        BrowserLogin flow = login;
        login = null;
        verification = null;
        acceptingIdentity = false;
        if (flow != null) flow.close();
        // A failure to clear the stored session is ignored, so the in-memory logout still
        // completes.
        try { store.clear(); } catch (Exception ignored) {}
        session = null;
        account = new JsonObject();
        api.token("");
        notice = "";
        closeRealtime();
        refreshScreen();
        // After a successful control logout, any joined world is torn down first, then the
        // identity the supervisor returned is applied.
        if (control != null) control.post("/logout", new JsonObject()).whenComplete((status, failure) -> onMain(() -> {
            if (!fence.current(identityAttempt, session)) return;
            if (failure == null) {
                var minecraft = Minecraft.getInstance();
                if (minecraft.level != null || minecraft.getConnection() != null) {
                    RenteNixWorld.disconnect(minecraft, new RenteNixScreen(false));
                }
                applyIdentity(status).whenComplete((applied, error) -> onMain(() -> {
                    if (!fence.current(identityAttempt, session)) return;
                    if (error != null) notice = "error";
                    refreshScreen();
                }));
            } else {
                notice = "error";
                refreshScreen();
            }
        }));
    }

    public void setLanguage(String value) {
        language = value;
        // The new language stays in effect for this run even if saving it fails.
        try { preferences.save(value); } catch (Exception ignored) {}
        refreshScreen();
    }

    public void site(String path) {
        Util.getPlatform().openUri(api.origin().resolve(path));
    }

    public void tick() {
        // connectRealtime pushes reconnectAt 15 seconds ahead on each attempt, so a failing
        // connection is retried at most every 15 seconds.
        if (session != null && socket == null && System.currentTimeMillis() > reconnectAt) connectRealtime();
    }

    private void connectRealtime() {
        // Returns when the client is closed, no session exists, a socket is already open, or a
        // connect is still in flight.
        if (closed || session == null || socket != null || realtimePending != null && !realtimePending.isDone()) return;
        reconnectAt = System.currentTimeMillis() + 15_000;
        var identityFence = new IdentityFence(identityAttempt, session);
        // The previous lease is closed, so callbacks from an older connect attempt find it no
        // longer current.
        if (realtimeLease != null) realtimeLease.close();
        var lease = realtimeLease = new RealtimeLease();
        URI origin = api.origin();
        URI uri = URI.create(("https".equals(origin.getScheme()) ? "wss" : "ws") + "://" + origin.getAuthority() + "/api/realtime");
        // Collects the fragments of one message across onText calls of this connection; it is
        // cleared after each complete message.
        StringBuilder text = new StringBuilder();
        realtimePending = realtimeHttp.newWebSocketBuilder()
                .header("Authorization", "Bearer " + session.token())
                .connectTimeout(Duration.ofSeconds(8))
                .buildAsync(uri, new WebSocket.Listener() {
                    @Override
                    public void onOpen(WebSocket ws) {
                        // The handshake finishes on a worker thread. The socket is adopted on the
                        // game thread only if this lease is still current, owns ws, and the
                        // identity is unchanged; otherwise, or if onMain discards the task, the
                        // lease is closed.
                        if (!lease.opened(ws)) return;
                        onMain(() -> {
                            if (realtimeLease != lease || !lease.owns(ws) || !identityFence.current(identityAttempt, session)) {
                                lease.close();
                                return;
                            }
                            socket = ws;
                            // Requests one message at a time; onText requests the next after
                            // handling each fragment.
                            ws.request(1);
                        }, lease::close);
                    }

                    private void forget(WebSocket ws) {
                        onMain(() -> {
                            // Clears the field only if it still holds this socket, so a newer
                            // connection is never forgotten; one closed as stale is forgotten too,
                            // so tick connects again.
                            if (socket == ws) socket = null;
                        });
                    }

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence content, boolean last) {
                        // Rejects the frame and drops the connection when the client is closed,
                        // the host link is gone, this socket is not the adopted one, the identity
                        // changed, or the buffered message would exceed 65536 characters.
                        if (closed || !HostLink.current() || socket != ws || !identityFence.current(identityAttempt, session) || text.length() + content.length() > 65536) {
                            lease.close();
                            forget(ws);
                            return null;
                        }
                        text.append(content);
                        if (last) {
                            String event = text.toString();
                            text.setLength(0);
                            onMain(() -> {
                                try {
                                    String type = ClientApi.string(JsonParser.parseString(event).getAsJsonObject(), "type", "");
                                    // The fence decides whether this event still belongs to the
                                    // current identity and socket, with session.expired passed as
                                    // a separate flag.
                                    if (!identityFence.acceptsEvent(identityAttempt, session, ws, socket, type.equals("session.expired"))) return;
                                    if (type.equals("session.expired")) logoutLocal();
                                    else if (type.equals("servers.changed")) refreshSpaces();
                                    else if (type.endsWith(".changed") || type.equals("game.chat") || type.equals("message")) {
                                        var screen = Minecraft.getInstance().gui.screen();
                                        if (screen instanceof RenteNixScreen shell) shell.refreshData();
                                    }
                                } catch (RuntimeException ignored) {}
                            });
                        }
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                        lease.finished(ws);
                        forget(ws);
                        return null;
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        lease.close();
                        forget(ws);
                    }
                });
        // Connect failures are swallowed; socket stays null, so tick retries after reconnectAt.
        realtimePending.exceptionally(error -> null);
    }

    public boolean closed() { return closed; }

    private void closeRealtime() {
        // The lease is closed first so in-flight callbacks reject, then the adopted socket is
        // aborted. A pending connect that already produced a socket not yet adopted gets that
        // socket aborted, and then the future is cancelled.
        var lease = realtimeLease;
        realtimeLease = null;
        if (lease != null) lease.close();
        WebSocket current = socket;
        socket = null;
        if (current != null) current.abort();
        var pending = realtimePending;
        realtimePending = null;
        if (pending != null) {
            pending.whenComplete((opened, error) -> {
                if (opened != null) opened.abort();
            });
            pending.cancel(true);
        }
    }

    public void shutdown() {
        // Runs once; closed is set first, so onMain and the listeners drop any work that arrives
        // during the teardown below.
        if (closed) return;
        closed = true;
        identityAttempt++;
        mainDispatch.close();
        BrowserLogin flow = login;
        login = null;
        verification = null;
        if (flow != null) flow.close();
        closeRealtime();
        if (admission != null) admission.close();
        if (api != null) api.close();
        if (control != null) control.close();
        if (realtimeHttp != null) realtimeHttp.shutdownNow();
        if (realtimeWorkers != null) realtimeWorkers.shutdownNow();
        GuiImageDecoder.shutdown();
    }

    public static void onMain(Runnable action) { onMain(action, () -> {}); }

    /**
     * The closed and HostLink checks run when the task is submitted and again on the game thread,
     * and the current INSTANCE is checked when it runs; whenever a check fails, discarded runs
     * instead of action. The last argument hands each task to Minecraft.execute.
     */
    static void onMain(Runnable action, Runnable discarded) {
        var owner = INSTANCE;
        if (owner == null || owner.closed || !HostLink.current()) { discarded.run(); return; }
        owner.mainDispatch.submit(() -> {
            if (owner == INSTANCE && !owner.closed && HostLink.current()) action.run();
            else discarded.run();
        }, discarded, next -> Minecraft.getInstance().execute(next));
    }

    /**
     * Only an open RenteNix screen is rebuilt; any other screen is left alone.
     */
    private void refreshScreen() {
        var screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof RenteNixScreen shell) shell.rebuild();
    }
}
