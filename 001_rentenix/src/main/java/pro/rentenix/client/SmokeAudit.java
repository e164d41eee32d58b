/*
 * Drives a screenshot tour of the RenteNix screens and, when the world fixture is on, a check of a
 * joined Industrial world, writing PNGs and JSON proofs under the directory named by
 * RENTENIX_SMOKE_DIR. All state is static and shared between the entry points. tick walks a list
 * of pages, asking for a capture at 65 page ticks and moving on at 100. worldTick follows world
 * entry, pause and return, and afterRender turns the one pending capture name into an asynchronous
 * screenshot. Errors go through failed, which records failed.txt and stops the game, and a page
 * advances only after afterRender and any pending operation have caught up.
 */
package pro.rentenix.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/** Development-only screenshot audit of the RenteNix screens and the admitted world. */
public final class SmokeAudit {
    /**
     * Root output directory; when it is null or blank, tick does nothing and ownedDirectory
     * returns false.
     */
    private static final String DIRECTORY = System.getenv("RENTENIX_SMOKE_DIR");
    /**
     * Counts tick calls from the start; the loading capture waits until more than 5, and the tour
     * fails once the count passes 1800.
     */
    private static int ticks;
    /**
     * Ticks spent on the current page, reset to 0 on each page change and counted only once the
     * page's waits (pending operation, login code, session) are over.
     */
    private static int pageTicks;
    /**
     * Position in pages; it reaches pages.size() only after the last page, when finished is set.
     */
    private static int index;
    private static boolean loadingCaptured;
    private static boolean started;
    private static boolean finished;
    private static List<String> pages;
    private static Path directory;
    /**
     * At most one screenshot name queued for afterRender; a later capture call before the next
     * render replaces it.
     */
    private static String pendingCapture;
    /**
     * Screenshots started whose callback has not finished yet; tick does not leave a page until
     * this is 0.
     */
    private static int capturesInFlight;
    /**
     * The RenteNix screen taken when the tour starts, reused for every page and replaced by a
     * fresh one after a refused connection.
     */
    private static RenteNixScreen auditShell;
    /**
     * Asynchronous step (publish round trip or supervisor status check) that tick must see
     * complete before anything else happens on the page.
     */
    private static CompletableFuture<?> pendingOperation;
    private static boolean liveLogin;
    private static long gamePid;
    /**
     * Last written login state string; login-state.json is rewritten only when it changes.
     */
    private static String recordedLoginState = "";
    /**
     * Set by failed; from then on worldTick returns at once.
     */
    private static boolean failed;
    /**
     * Set once the world capture is requested, so the entry checks run only until then.
     */
    private static boolean worldQueued;
    private static boolean worldPaused;
    /**
     * Both flags are set inside the screenshot callback in afterRender, after the PNG is written.
     */
    private static volatile boolean worldCaptured;
    private static volatile boolean worldPauseCaptured;
    private static int worldTicks;
    private static int worldPauseTicks;
    /**
     * Cached result of SmokeWorldPolicy.expectsWorld; null until first asked.
     */
    private static Boolean expectsWorld;
    /**
     * Network connection seen when the world capture was queued; the pause checks and
     * worldDisconnected compare against this exact object.
     */
    private static Connection worldConnection;
    /**
     * Proof built when the world capture is queued, written to world.json only after the
     * screenshot passes.
     */
    private static JsonObject worldEvidence;

    /**
     * True only when RENTENIX_SMOKE_TRANSITIONS is 1, the output directory is set, the host link
     * is active and the client API points at the loopback origin on port 8794; in this mode every
     * output goes into an engine-<generation> subfolder.
     */
    public static boolean transitionFixture() {
        return "1".equals(System.getenv("RENTENIX_SMOKE_TRANSITIONS"))
            && DIRECTORY != null && !DIRECTORY.isBlank()
            && HostLink.active()
            && RenteNixClient.INSTANCE != null
            && RenteNixClient.INSTANCE.api.origin().toString().equals("http://127.0.0.1:8794");
    }

    /**
     * Same gate as transitionFixture plus RENTENIX_SMOKE_WORLD_TRANSITIONS set to 1, checked by
     * SmokeWorldPolicy.enabled; a missing client or API passes null as origin, which fails the
     * check.
     */
    public static boolean worldFixture() {
        var client = RenteNixClient.INSTANCE;
        return SmokeWorldPolicy.enabled(
            System.getenv("RENTENIX_SMOKE_WORLD_TRANSITIONS"),
            System.getenv("RENTENIX_SMOKE_TRANSITIONS"),
            DIRECTORY,
            HostLink.active(),
            client != null && client.api != null ? client.api.origin().toString() : null
        );
    }

    /**
     * Matches only this audit's exact output folder after both paths are made absolute and
     * normalized: the root itself, or root/engine-3 under the transition fixture when the
     * generation is 3; subfolders do not match.
     */
    static boolean ownedDirectory(Path value) {
        if (DIRECTORY == null || DIRECTORY.isBlank()) return false;
        var root = Path.of(DIRECTORY).toAbsolutePath().normalize();
        return value.toAbsolutePath().normalize().equals(
            transitionFixture() ? root.resolve("engine-" + HostLink.generation()) : root);
    }

    /**
     * Writes ready-to-connect.json with those listed status keys that are present (absent ones are
     * left out) plus generation, pid and networkConnectionSkipped true; it throws at once outside
     * the transition fixture, and IO errors become IllegalStateException.
     */
    public static void readyToConnect(JsonObject status) {
        if (!transitionFixture()) throw new IllegalStateException("Isolated transition fixture required");
        try {
            var root = Path.of(DIRECTORY).toAbsolutePath().resolve("engine-" + HostLink.generation());
            Files.createDirectories(root);
            JsonObject proof = new JsonObject();
            for (String key : List.of(
                "engineRevision", "currentSpace", "revision", "connectReady", "autoConnect"
            )) if (status.has(key)) proof.add(key, status.get(key));
            proof.addProperty("generation", HostLink.generation());
            proof.addProperty("pid", ProcessHandle.current().pid());
            proof.addProperty("networkConnectionSkipped", true);
            Files.writeString(root.resolve("ready-to-connect.json"), ClientApi.JSON.toJson(proof));
        } catch (java.io.IOException error) {
            throw new IllegalStateException("Cannot save transition fixture proof", error);
        }
    }

    /**
     * Advances the page tour by one step per call; every exception inside, including the timeout
     * and a failed pending operation, goes to failed, which ends the audit.
     */
    public static void tick() {
        if (DIRECTORY == null || DIRECTORY.isBlank() || finished) return;
        Minecraft minecraft = Minecraft.getInstance();
        ticks++;
        try {
            // The output folder is resolved and created on the first call only, the same folder
            // that ownedDirectory accepts.
            if (directory == null) {
                directory = Path.of(DIRECTORY).toAbsolutePath();
                if (transitionFixture())
                    directory = directory.resolve("engine-" + HostLink.generation());
                Files.createDirectories(directory);
            }
            // While the loading overlay shows, the tour waits; one loading screenshot is queued
            // once more than 5 calls have passed.
            if (minecraft.gui.overlay() instanceof LoadingOverlay) {
                if (ticks > 5 && !loadingCaptured) {
                    loadingCaptured = true;
                    capture("loading");
                }
                return;
            }
            // When a world is expected, worldTick owns the run and the page tour never starts.
            if (worldFixture() && expectsWorld(minecraft)) return;

            // Proceeds on a RenteNix screen, or on the connect screen only after the tour started
            // and while the current page is "connecting".
            if (!(minecraft.gui.screen() instanceof RenteNixScreen)
                && (!started || !(minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.ConnectScreen) || !pages.get(index).equals("connecting"))) return;
            // First accepted screen: the tour is set up once here and its first page shown.
            if (!started) {
                started = true;
                // The cast holds because, before started is set, only the RenteNixScreen branch of
                // the check above can pass.
                auditShell = (RenteNixScreen) minecraft.gui.screen();
                // RENTENIX_SMOKE_LOGIN set to 1 selects the longer live browser login tour when no
                // session exists.
                liveLogin = "1".equals(System.getenv("RENTENIX_SMOKE_LOGIN"));
                gamePid = ProcessHandle.current().pid();
                // Page names must be lowercase letters only, since capture rejects anything else;
                // an empty entry in RENTENIX_SMOKE_PAGES fails the run.
                pages = RenteNixClient.INSTANCE.session == null
                    ? (liveLogin
                        ? List.of("login", "loginpending", "home", "settings", "settingsvideo", "settingscontrols")
                        : List.of("login"))
                    : java.util.Arrays.asList(System.getenv().getOrDefault(
                    "RENTENIX_SMOKE_PAGES", "spaces,posts,profile,messages,settings").split(","));
                showPage(minecraft, pages.get(0));
            }
            // A completed operation is joined so that its exception, wrapped by CompletableFuture,
            // is rethrown here and reaches failed; until it completes the page timer does not
            // move.
            if (pendingOperation != null) {
                if (!pendingOperation.isDone()) return;
                pendingOperation.join();
                pendingOperation = null;
            }
            String scene = pages.get(index);
            if (liveLogin) {
                var state = RenteNixClient.INSTANCE;
                // With stage S, failure F, login pending and no session, the key reads
                // "S:F:true:false".
                String loginState = state.loginStage + ":" + state.loginFailure + ":"
                    + state.loginPending() + ":" + (state.session != null);
                if (!loginState.equals(recordedLoginState)) {
                    recordedLoginState = loginState;
                    var safe = ClientApi.object("stage", state.loginStage, "failure", state.loginFailure);
                    safe.addProperty("pending", state.loginPending());
                    safe.addProperty("signedIn", state.session != null);
                    safe.addProperty("supervisorPresent", state.control != null);
                    Files.writeString(directory.resolve("login-state.json"), ClientApi.JSON.toJson(safe));
                }
            }
            // On the live home page, no session and no login still pending means the login ended
            // without success, so the run fails with its stage and failure.
            if (liveLogin && scene.equals("home") && RenteNixClient.INSTANCE.session == null
                && !RenteNixClient.INSTANCE.loginPending()) {
                throw new IllegalStateException("Live login " + RenteNixClient.INSTANCE.loginStage
                    + ": " + RenteNixClient.INSTANCE.loginFailure);
            }
            // loginpending is not timed until a login code exists, and live home is not timed
            // until the session arrives.
            if (scene.equals("loginpending") && RenteNixClient.INSTANCE.loginCode().isBlank()) return;
            if (liveLogin && scene.equals("home") && RenteNixClient.INSTANCE.session == null) return;
            // pageTicks is still 0 only on the first timed home tick, so the identity proof starts
            // once; its supervisor check then holds the page through pendingOperation.
            if (liveLogin && scene.equals("home") && pageTicks == 0) identityProof(minecraft);
            pageTicks++;
            // At tick 65 the window metrics are written and the screenshot queued; on the live
            // settings page the audio round trip audit runs before the capture.
            if (pageTicks == 65) {
                windowProof(minecraft);
                if (liveLogin && scene.equals("settings"))
                    auditShell.auditAudioRoundtrip(directory);
                capture(pages.get(index));
            }
            // The page advances at 100 ticks only after afterRender took the queued name and every
            // screenshot callback ended, so a slow screenshot delays the move instead of landing
            // on the next page.
            if (pageTicks >= 100 && pendingCapture == null && capturesInFlight == 0) {
                index++;
                pageTicks = 0;
                // After the last page, complete.txt marks success before the audit either parks on
                // the shell or stops the game.
                if (index >= pages.size()) {
                    Files.writeString(directory.resolve("complete.txt"), "Rentenix screens captured\n");
                    finished = true;
                    if (transitionFixture()) {
                        // Keep the game running on the shell's home page.
                        minecraft.gui.setScreen(auditShell);
                        auditShell.auditPage("home");
                        return;
                    } else {
                        minecraft.stop();
                        return;
                    }
                }
                else showPage(minecraft, pages.get(index));
            }
            // ticks counts every call since the start, so the whole tour, loading included, must
            // fit in 1800 calls.
            if (ticks > 1800) throw new IllegalStateException("Smoke screenshot timeout");
        } catch (Exception error) {
            failed(error);
        }
    }

    /**
     * Reads the pack marker once and caches the answer; a pack that fails validation becomes
     * IllegalStateException, which both callers hand to failed.
     */
    private static boolean expectsWorld(Minecraft minecraft) {
        if (expectsWorld == null) {
            try {
                expectsWorld = SmokeWorldPolicy.expectsWorld(minecraft.gameDirectory.toPath());
            } catch (RuntimeException invalid) {
                throw new IllegalStateException("Cannot inspect world fixture pack", invalid);
            }
        }
        return expectsWorld;
    }

    /**
     * Follows the world fixture across calls: waiting for a real network world, queuing the world
     * screenshot, opening the pause screen, then capturing it and writing complete.txt. Without an
     * expected world it only handles a refused connection. Exceptions go to failed, after which
     * this method does nothing.
     */
    public static void worldTick(Minecraft minecraft) {
        if (!worldFixture() || failed) return;
        try {
            if (directory == null) {
                directory = Path.of(DIRECTORY).toAbsolutePath()
                    .resolve("engine-" + HostLink.generation());
                Files.createDirectories(directory);
            }
            // No world expected: a disconnected screen is recorded as a refusal and replaced by a
            // new shell, and an unfinished tour restarts its current page from tick 0.
            if (!expectsWorld(minecraft)) {
                if (minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.DisconnectedScreen) {
                    var refusal = evidence(
                        "generation", HostLink.generation(), "networkConnectionSkipped", false,
                        "disconnectedScreenObserved", true
                    );
                    Files.writeString(directory.resolve("connection-refused.json"), ClientApi.JSON.toJson(refusal));
                    // Put a fresh shell in Minecraft's GUI and resume the page tour.
                    auditShell = new RenteNixScreen(false);
                    minecraft.gui.setScreen(auditShell);
                    if (started && !finished) {
                        pageTicks = 0;
                        auditShell.auditPage(pages.get(index));
                    }
                }
                return;
            }
            // Stage reached once afterRender has saved the world screenshot and world.json.
            if (worldCaptured) {
                if (finished) return;
                if (!worldPaused) {
                    // Must open the RenteNix pause screen directly; any other screen fails the
                    // run.
                    minecraft.pauseGame(false);
                    if (minecraft.gui.screen() instanceof RenteNixScreen shell
                        && shell.isPauseScreen()) {
                        shell.auditPage("settingsvideo");
                        worldPaused = true;
                        Files.writeString(directory.resolve("world-paused.json"),
                            ClientApi.JSON.toJson(evidence(
                                "generation", HostLink.generation(), "pauseScreen", true,
                                "settingsTab", "video", "levelPresent", minecraft.level != null,
                                "connectionPresent", minecraft.getConnection() != null
                            )));
                        return;
                    }
                    throw new IllegalStateException("Native world pause did not open RenteNix settings");
                }
                // On every later call the pause shell, level and client connection must still
                // exist and the recorded connection must still be open, or the run fails.
                if (!(minecraft.gui.screen() instanceof RenteNixScreen shell)
                    || !shell.isPauseScreen() || minecraft.level == null
                    || minecraft.getConnection() == null || !worldConnection.isConnected()) {
                    throw new IllegalStateException("Admitted world did not remain connected during pause capture");
                }
                if (!worldPauseCaptured) {
                    // The pause screenshot is queued on the sixth checked call; once afterRender
                    // sets worldPauseCaptured, the next call marks the run finished.
                    if (++worldPauseTicks == 6) capture("worldpause");
                    return;
                }
                finished = true;
                Files.writeString(directory.resolve("complete.txt"),
                    "Admitted Industrial world and native pause settings captured\n");
                return;
            }
            // Before the capture, each call waits for a level, player and game mode with no screen
            // or overlay, over a real network connection whose listener is the game's own, then
            // for 30 such calls.
            if (worldQueued) return;
            if (minecraft.level == null || minecraft.player == null
                || minecraft.gameMode == null || minecraft.getConnection() == null
                || minecraft.gui.screen() != null || minecraft.gui.overlay() != null) return;
            var connection = minecraft.getConnection().getConnection();
            if (!connection.isConnected() || connection.isMemoryConnection()
                || connection.getPacketListener() != minecraft.getConnection()) return;
            if (++worldTicks < 30) return;

            var client = RenteNixClient.INSTANCE;
            var session = client.session;
            var user = minecraft.getUser();
            var profile = minecraft.player.getGameProfile();
            // The signed-in RenteNix name, the Minecraft user and the player's profile must all
            // agree on name and UUID.
            if (session == null || !session.name().equals(user.getName())
                || !user.getProfileId().equals(minecraft.player.getUUID())
                || !profile.id().equals(user.getProfileId())
                || !profile.name().equals(session.name())) {
                throw new IllegalStateException("Admitted world identity does not match current Minecraft User");
            }
            var pack = pro.rentenix.client.JoinAdmissionPolicy.selected(minecraft.gameDirectory.toPath());
            // Counts registered blocks whose id has the ic2 namespace; at least one such block and
            // a loaded ic2 mod are both required.
            int ic2Blocks = 0;
            for (var block : BuiltInRegistries.BLOCK) {
                if (BuiltInRegistries.BLOCK.getKey(block).toString().startsWith("ic2:")) ic2Blocks++;
            }
            if (ic2Blocks < 1 || !FabricLoader.getInstance().isModLoaded("ic2")) {
                throw new IllegalStateException("Industrial world lacks its actual IC2 registry");
            }
            // The connection and evidence are kept for the pause checks, worldDisconnected and the
            // world.json that afterRender writes.
            worldConnection = connection;
            worldEvidence = evidence(
                "generation", HostLink.generation(), "pid", ProcessHandle.current().pid(),
                "window", minecraft.getWindow().handle(), "spaceId", ClientApi.string(pack, "spaceId", ""),
                "revision", ClientApi.string(pack, "revision", ""), "playerName", profile.name(),
                "playerUUID", profile.id().toString(), "levelPresent", true,
                "playerPresent", true, "connectionPresent", true, "connectionOpen", true,
                "memoryConnection", false, "networkConnectionSkipped", false,
                "packetListener", connection.getPacketListener().getClass().getName(),
                "remoteAddress", connection.getRemoteAddress().toString(),
                "ic2Blocks", ic2Blocks, "worldTicks", worldTicks
            );
            windowProof(minecraft);
            // worldQueued keeps this entry path from queuing a second world screenshot.
            worldQueued = true;
            capture("world");
        } catch (Exception error) {
            failed(error);
        }
    }

    /**
     * On teardown after the world screenshot, the closed connection must be the recorded one, no
     * longer connected, with level, player and client connection all gone; a mismatch throws to
     * the caller, since nothing here calls failed.
     */
    public static void worldDisconnected(Minecraft minecraft, Connection closedConnection) {
        if (!worldFixture() || !worldCaptured) return;
        if (worldConnection == null || closedConnection != worldConnection
            || closedConnection.isConnected() || minecraft.level != null
            || minecraft.player != null || minecraft.getConnection() != null) {
            throw new IllegalStateException("Admitted world connection was not fully detached");
        }
        try {
            Files.writeString(directory.resolve("world-disconnected.json"),
                ClientApi.JSON.toJson(evidence(
                    "generation", HostLink.generation(),
                    "pid", ProcessHandle.current().pid(),
                    "window", minecraft.getWindow().handle(), "levelPresent", false,
                    "playerPresent", false, "connectionPresent", false,
                    "previousConnectionOpen", false, "networkConnectionSkipped", false
                )));
        } catch (java.io.IOException error) {
            throw new IllegalStateException("Cannot record world teardown", error);
        }
    }

    /**
     * Builds a JSON object from alternating key and value arguments, turning each value into a
     * tree with the client's Gson; keys must be Strings and the argument count even.
     */
    private static JsonObject evidence(Object... pairs) {
        var value = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            value.add((String) pairs[i], ClientApi.JSON.toJsonTree(pairs[i + 1]));
        return value;
    }

    /**
     * Opens one tour page: connecting shows the game's connect screen built through the mixin
     * factory from the audit shell and the connect.failed text, and any other name puts the shell
     * back if needed and switches its page. loginpending also starts the browser login audit, and
     * homeposted starts a publish round trip whose records go to post-roundtrip.json.
     */
    private static void showPage(Minecraft minecraft, String name) {
        if (name.equals("connecting")) minecraft.gui.setScreen(
            pro.rentenix.client.mixin.ConnectScreenFactory.rentenix$create(
                auditShell, Component.translatable("connect.failed")));
        else {
            if (minecraft.gui.screen() != auditShell) minecraft.gui.setScreen(auditShell);
            auditShell.auditPage(name);
            if (name.equals("loginpending"))
                RenteNixClient.INSTANCE.auditBrowserLogin(directory);
            if (name.equals("homeposted"))
                pendingOperation = auditShell.auditPublishRoundtrip().thenAccept(records -> {
                    var proof = new JsonObject();
                    proof.add("publications", records);
                    try {
                        Files.writeString(directory.resolve("post-roundtrip.json"), ClientApi.JSON.toJson(proof));
                    } catch (java.io.IOException error) {
                        // Wrapping makes the future complete exceptionally, so tick's join sends
                        // the IO error to failed.
                        throw new java.util.concurrent.CompletionException(error);
                    }
                });
        }
    }

    /**
     * Fails unless the game still runs in the process recorded at tour start and the session name,
     * Minecraft user and profile agree. It then asks the supervisor for /status and writes
     * live-identity.json only when no identity apply or restart is pending and the player name
     * matches.
     */
    private static void identityProof(Minecraft minecraft) {
        var accepted = RenteNixClient.INSTANCE.session;
        var user = minecraft.getUser();
        var profile = minecraft.getGameProfile();
        if (gamePid != ProcessHandle.current().pid()
                || !accepted.name().equals(user.getName())
                || !user.getProfileId().equals(profile.id())
                || !accepted.name().equals(profile.name()))
            throw new IllegalStateException("Live identity did not reach Minecraft");
        var proof = ClientApi.object(
            "playerName", user.getName(), "playerUUID", user.getProfileId().toString(),
            "profileName", profile.name(), "profileUUID", profile.id().toString()
        );
        proof.addProperty("sameProcess", true);
        proof.addProperty("pid", gamePid);
        if (RenteNixClient.INSTANCE.control == null)
            throw new IllegalStateException("Supervisor required for live identity proof");
        // The status check runs as pendingOperation, so the home page is not timed until it
        // completes, and its exceptions surface through tick's join.
        pendingOperation = RenteNixClient.INSTANCE.control.get("/status").thenAccept(status -> {
            if (ClientApi.bool(status, "identityApplyRequired")
                    || ClientApi.bool(status, "readyToRestart")
                    || !user.getName().equals(ClientApi.string(status, "playerName", "")))
                throw new IllegalStateException("Supervisor has not acknowledged the live game identity");
            var safe = new JsonObject();
            // Only these five status keys are copied; a missing key is stored as JSON null by
            // Gson's add.
            for (String key : List.of(
                "identityRevision", "identityApplyRequired", "readyToRestart", "playerName", "playerUUID"
            )) safe.add(key, status.get(key));
            proof.add("supervisor", safe);
            try {
                Files.writeString(directory.resolve("live-identity.json"), ClientApi.JSON.toJson(proof));
            } catch (java.io.IOException error) {
                throw new java.util.concurrent.CompletionException(error);
            }
        });
    }

    /**
     * Names become file names, so only lowercase letters are accepted, such as world or
     * worldpause; anything else throws.
     */
    private static void capture(String name) {
        if (!name.matches("[a-z]+")) throw new IllegalArgumentException("Invalid smoke page");
        pendingCapture = name;
    }

    /**
     * Writes window.json with framebuffer and window sizes, GUI scale, decoration, platform and
     * fullscreen state; the transition fixture adds position, generation, pid and native handle.
     */
    private static void windowProof(Minecraft minecraft) throws java.io.IOException {
        Window window = minecraft.getWindow();
        JsonObject data = new JsonObject();
        data.addProperty("framebufferWidth", window.getWidth());
        data.addProperty("framebufferHeight", window.getHeight());
        data.addProperty("windowWidth", window.getScreenWidth());
        data.addProperty("windowHeight", window.getScreenHeight());
        data.addProperty("guiScale", window.getGuiScale());
        data.addProperty("decorated",
            org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(window.handle(),
                org.lwjgl.glfw.GLFW.GLFW_DECORATED) == org.lwjgl.glfw.GLFW.GLFW_TRUE);
        data.addProperty("platform", Window.getPlatform());
        data.addProperty("fullscreen", window.isFullscreen());
        if (transitionFixture()) {
            // Stack-allocated int buffers receive the position and are freed when the try block
            // ends; on Wayland the position is not queried and 0,0 is written.
            try (var stack = org.lwjgl.system.MemoryStack.stackPush()) {
                var x = stack.mallocInt(1);
                var y = stack.mallocInt(1);
                if (!Window.getPlatform().equals("wayland"))
                    org.lwjgl.glfw.GLFW.glfwGetWindowPos(window.handle(), x, y);
                else {
                    x.put(0, 0);
                    y.put(0, 0);
                }
                data.addProperty("x", x.get(0));
                data.addProperty("y", y.get(0));
            }
            data.addProperty("generation", HostLink.generation());
            data.addProperty("pid", ProcessHandle.current().pid());
            data.addProperty("handle", window.handle());
        }
        Files.writeString(directory.resolve("window.json"), ClientApi.JSON.toJson(data));
    }

    /**
     * Takes the queued capture, if any; after the run finishes only a world capture is still
     * taken. The counter is raised before the screenshot call and lowered in the callback's
     * finally, or in the outer catch if the call itself throws, so tick sees every capture still
     * running.
     */
    public static void afterRender() {
        if (pendingCapture == null || (finished && !pendingCapture.equals("world"))) return;
        String name = pendingCapture;
        pendingCapture = null;
        capturesInFlight++;
        try {
            Screenshot.takeScreenshot(Minecraft.getInstance().gameRenderer.mainRenderTarget(), image -> {
                try (image) {
                    // A frame with too little bright content fails the run instead of being saved,
                    // and the image is closed by try-with-resources either way.
                    if (!hasVisibleContent(image.getWidth(), image.getHeight(), image::getPixel))
                        throw new IllegalStateException("Empty rendered frame: " + name);
                    image.writeToFile(directory.resolve(name + ".png"));
                    // worldCaptured is set only after both the PNG and world.json are written,
                    // which moves worldTick to the pause stage.
                    if (name.equals("world")) {
                        Files.writeString(directory.resolve("world.json"),
                            ClientApi.JSON.toJson(worldEvidence));
                        worldCaptured = true;
                    } else if (name.equals("worldpause")) worldPauseCaptured = true;
                } catch (Exception error) {
                    failed(error);
                } finally {
                    capturesInFlight--;
                }
            });
        } catch (Exception error) {
            capturesInFlight--;
            failed(error);
        }
    }

    /**
     * Samples every fourth pixel in each direction, counts samples whose brightest of the three
     * low colour bytes exceeds 96, and returns true at 24 hits. For example, a 1920 by 1080 frame
     * gives 480 times 270 = 129600 samples, of which 24 bright ones are enough; an all-black frame
     * returns false.
     */
    static boolean hasVisibleContent(int width, int height, java.util.function.IntBinaryOperator pixel) {
        int visible = 0;
        for (int y = 0; y < height; y += 4)
            for (int x = 0; x < width; x += 4) {
                int color = pixel.applyAsInt(x, y);
                int luminance = Math.max(
                    (color >>> 16) & 0xff,
                    Math.max((color >>> 8) & 0xff, color & 0xff)
                );
                if (luminance > 96 && ++visible >= 24) return true;
            }
        return false;
    }

    /**
     * Marks the run failed and finished, drops any queued capture, writes the exception's class
     * and message to failed.txt when the folder exists, and stops the game; a write error is
     * ignored so that the stop still happens.
     */
    private static void failed(Exception error) {
        failed = true;
        finished = true;
        pendingCapture = null;
        try {
            if (directory != null)
                Files.writeString(directory.resolve("failed.txt"),
                    error.getClass().getSimpleName() + ": " + error.getMessage());
        } catch (Exception ignored) {
        }
        Minecraft.getInstance().stop();
    }

}
