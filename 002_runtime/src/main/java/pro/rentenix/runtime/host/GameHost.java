/*
 * Keeps one window open across a series of engine runs in this process, each run loaded in a fresh
 * EngineRealm. main checks and parses the plan file, opens the supervisor control channel and the
 * window, then loops. Each pass starts a HostBridge generation and runs the engine's main on this
 * thread while a helper thread reports readiness. It then detaches callbacks, runs the engine's
 * shutdown hooks, stops realm logging and audits leftover threads before drawing a loading screen.
 * A requested transition fetches the next plan from the supervisor while the window keeps drawing;
 * otherwise the loop ends.
 */
package pro.rentenix.runtime.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.lwjgl.glfw.GLFW;

public final class GameHost {
    /**
     * One Gson instance serializes request bodies and the diagnostic JSON printed to stdout and
     * stderr.
     */
    private static final Gson JSON = new Gson();

    private GameHost() {
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) {
            throw new IllegalArgumentException("Private initial engine plan required");
        }
        Path path = Path.of(arguments[0]);
        // NOFOLLOW_LINKS rejects a symbolic link even when it points at a regular file, and the
        // 1,048,576-byte cap is checked before the whole file is read into memory.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > 1_048_576L) {
            throw new IOException("Invalid initial engine plan file");
        }
        EnginePlan plan = EnginePlan.parse(
                JsonParser.parseString(Files.readString(path)).getAsJsonObject());
        PlatformServices.initialize();
        // Resources close in reverse order, so the window closes before the control channel shuts
        // down its HTTP threads.
        try (Control control = new Control();
                PersistentWindow window = new PersistentWindow(1_280, 800)) {
            control.post("/host-ready", properties("protocol", 1, "pid",
                    ProcessHandle.current().pid()));
            System.out.println("RENTENIX_HOST_WINDOW " + window.handle());
            // A weak reference lets the smoke check compare against the previous realm's class
            // without keeping that realm's class loader reachable; on the first pass it compares
            // against null.
            WeakReference<Class<?>> previousMinecraft = new WeakReference<>(null);
            while (!window.shouldClose()) {
                plan = window.resumePlan(plan);
                // beginEngine throws if the previous run left hooks, tracked callbacks or a failed
                // cleanup behind, so a new generation only starts after the last one was fully
                // released.
                long generation = HostBridge.beginEngine();
                System.out.println("RENTENIX_ENGINE_BEGIN " + generation + " "
                        + plan.revision() + " " + ProcessHandle.current().pid() + " "
                        + window.handle());
                boolean transition;
                EngineThreadAudit.Snapshot workers = EngineThreadAudit.capture();
                try (EngineRealm realm = new EngineRealm(plan.classpath())) {
                    initialize(realm, plan, window);
                    // The readiness poll needs its own thread because this thread stays inside
                    // runMain for the engine's whole lifetime.
                    ExecutorService readyWorker = Executors.newSingleThreadExecutor(
                            Thread.ofPlatform().daemon(true).name("rentenix-host-ready")
                                    .factory());
                    // The revision is copied into a local because plan is reassigned by the loop
                    // and the lambda needs an effectively final value.
                    long planRevision = plan.revision();
                    Future<?> acknowledgement = readyWorker.submit(() -> {
                        try {
                            // Polls every 20 ms until the engine reports ready, asks for a
                            // transition, or the generation stops being active; only the ready
                            // case posts /engine-ready, so a transition requested before readiness
                            // is never acknowledged.
                            while (HostBridge.active(generation)
                                    && !HostBridge.isEngineReady(generation)
                                    && !HostBridge.transitionRequested(generation)) {
                                Thread.sleep(20L);
                            }
                            if (HostBridge.isEngineReady(generation)) {
                                control.post("/engine-ready", properties("revision",
                                        planRevision, "generation", generation));
                            }
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                        } catch (IOException error) {
                            System.err.println("RenteNix engine acknowledgement failed: "
                                    + error.getClass().getSimpleName());
                        }
                    });
                    try {
                        window.yieldToEngine();
                        realm.runMain(plan.arguments().toArray(String[]::new));
                    } finally {
                        try {
                            // Cancelling interrupts the poll if it is still sleeping, and the pool
                            // gets up to 5 seconds to stop before the generation's callbacks are
                            // detached.
                            acknowledgement.cancel(true);
                            readyWorker.shutdownNow();
                            readyWorker.awaitTermination(5, TimeUnit.SECONDS);
                        } finally {
                            // The nested finally makes the context current and reports the
                            // detached callbacks even if stopping the worker throws.
                            window.ensureCurrent();
                            RealmGraphicsCallbacks.Report callbacks =
                                    RealmGraphicsCallbacks.detach(generation);
                            System.out.println("RENTENIX_ENGINE_CALLBACKS " + generation
                                    + " " + JSON.toJson(callbacks));
                        }
                    }
                    // Read while this generation is still the current one; the next beginEngine
                    // clears the flag.
                    transition = HostBridge.transitionRequested(generation);
                    HostBridge.endEngine();
                    // Runs only when both environment variables hold exactly the checked values.
                    // Loading the engine's main class through the new realm and finding the
                    // previous realm's class would mean classes leaked between realms, so it
                    // throws.
                    if ("1".equals(System.getenv("RENTENIX_SMOKE_TRANSITIONS"))
                            && "http://127.0.0.1:8794".equals(System.getenv("RENTENIX_API_URL"))) {
                        Class<?> minecraft = realm.targetLoader()
                                .loadClass("net.minecraft.client.Minecraft");
                        if (minecraft == previousMinecraft.get()) {
                            throw new IllegalStateException("Previous engine class escaped its realm");
                        }
                        previousMinecraft = new WeakReference<>(minecraft);
                        recordRealm(realm, generation, plan, window.handle());
                    }
                    // The report is printed to stderr before requireClean so its details stay
                    // visible if the check rejects the run and the exception leaves main.
                    RealmLogging.shutdown(realm, Duration.ofSeconds(5));
                    EngineThreadAudit.Report report = workers.await(
                            realm.bootstrapLoader(), realm.targetLoader(), Duration.ofSeconds(10));
                    if (!report.clean()) {
                        System.err.println("RENTENIX_ENGINE_WORKERS " + JSON.toJson(report));
                    }
                    report.requireClean();
                    // The graphics state is restored and a loading frame drawn before END is
                    // printed, so the window shows loading while the next plan is fetched.
                    window.ensureCurrent();
                    window.resetGraphicsState();
                    window.drawLoading();
                    System.out.println("RENTENIX_ENGINE_END " + generation + " "
                            + ProcessHandle.current().pid() + " " + window.handle());
                }
                if (!transition || window.shouldClose()) {
                    break;
                }
                // The plan request runs on its own daemon thread so this thread can keep drawing
                // loading frames and watching for a close; the request itself may wait up to its
                // 240-second timeout.
                FutureTask<JsonObject> next = new FutureTask<>(() -> control.post(
                        "/transition-plan", properties("generation", generation)));
                Thread.ofPlatform().daemon(true).name("rentenix-transition-plan").start(next);
                // If the window closes, the task is cancelled and the loop exits; if the post
                // threw, next.get rethrows it as ExecutionException, which ends main.
                while (!next.isDone()) {
                    if (window.shouldClose()) {
                        next.cancel(true);
                        break;
                    }
                    window.drawLoading();
                }
                if (next.isCancelled()) {
                    break;
                }
                plan = EnginePlan.parse(next.get());
            }
        }
    }

    private static void initialize(EngineRealm realm, EnginePlan plan, PersistentWindow window)
            throws Exception {
        // Engine initialization runs through EnginePreparation with the window's close check and
        // loading draw; afterwards the context is made current and reset so runMain starts from a
        // known graphics state.
        EnginePreparation.run(() -> realm.init(true,
                plan.arguments().toArray(String[]::new), plan.modsDirectory()),
                window::shouldClose, window::drawLoading);
        window.ensureCurrent();
        window.resetGraphicsState();
    }

    /**
     * Takes alternating keys and values: properties("revision", 3, "generation", 2) gives
     * {"revision":3,"generation":2}. Values pass through Gson, so a List becomes a JSON array, and
     * an odd argument count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static JsonObject properties(Object... values) {
        JsonObject output = new JsonObject();
        for (int index = 0; index < values.length; index += 2) {
            output.add(values[index].toString(), JSON.toJsonTree(values[index + 1]));
        }
        return output;
    }

    /**
     * Works only by reflection through the realm's target loader, since those classes exist only
     * inside the realm. It gathers sorted mod ids and block counts, notes whether the realm
     * resolves GLFW to the host's own class, then writes the proof to
     * engine-<generation>/realm.json and prints it.
     */
    private static void recordRealm(EngineRealm realm, long generation, EnginePlan plan,
            long window) throws Exception {
        ClassLoader target = realm.targetLoader();
        Class<?> loader = target.loadClass("net.fabricmc.loader.api.FabricLoader");
        Class<?> container = target.loadClass("net.fabricmc.loader.api.ModContainer");
        Class<?> metadata = target.loadClass("net.fabricmc.loader.api.metadata.ModMetadata");
        Object fabric = loader.getMethod("getInstance").invoke(null);
        List<String> mods = new ArrayList<>();
        for (Object mod : (Collection<?>) loader.getMethod("getAllMods").invoke(fabric)) {
            mods.add((String) metadata.getMethod("getId")
                    .invoke(container.getMethod("getMetadata").invoke(mod)));
        }
        // Sorting keeps the proof identical across runs whatever order the loader lists mods in.
        mods.sort(String::compareTo);
        Object blocks = target.loadClass("net.minecraft.core.registries.BuiltInRegistries")
                .getField("BLOCK").get(null);
        Method key = target.loadClass("net.minecraft.core.Registry").getMethod("getKey",
                Object.class);
        int total = 0;
        int industrial = 0;
        // total counts every registered block; industrial counts those whose registry key starts
        // with the checked namespace prefix.
        for (Object block : (Iterable<?>) blocks) {
            total++;
            if (key.invoke(blocks, block).toString().startsWith("ic2:")) {
                industrial++;
            }
        }
        JsonObject proof = properties(
                "generation", generation,
                "revision", plan.revision(),
                "pid", ProcessHandle.current().pid(),
                "window", window,
                "targetLoader", System.identityHashCode(target),
                "minecraftClass", System.identityHashCode(
                        target.loadClass("net.minecraft.client.Minecraft")),
                "sharedGLFW", target.loadClass("org.lwjgl.glfw.GLFW") == GLFW.class,
                "mods", mods,
                "blocks", total,
                "ic2Blocks", industrial);
        // An unset RENTENIX_SMOKE_DIR makes Path.of throw NullPointerException.
        Path directory = Path.of(System.getenv("RENTENIX_SMOKE_DIR"))
                .resolve("engine-" + generation);
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("realm.json"), JSON.toJson(proof));
        System.out.println("RENTENIX_ENGINE_PROOF " + JSON.toJson(proof));
    }

    /**
     * Posts JSON to the supervisor over loopback HTTP with a bearer token, using two prestarted
     * daemon threads and never following redirects.
     */
    private static final class Control implements AutoCloseable {
        final URI origin;
        final String token;
        /**
         * Two daemon threads, rentenix-host-http-0 and -1, are started eagerly by the constructor.
         */
        final ThreadPoolExecutor workers = (ThreadPoolExecutor) Executors.newFixedThreadPool(2,
                Thread.ofPlatform().daemon(true).name("rentenix-host-http-", 0).factory());
        final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER).executor(workers).build();

        /**
         * A missing variable or malformed URI surfaces as a runtime exception and is rethrown as
         * IOException. The endpoint must then be plain http on the loopback literal with an
         * explicit port and no user info, and the token must be at least 32 characters.
         */
        Control() throws IOException {
            try {
                origin = URI.create(System.getenv("RENTENIX_CONTROL_URL"));
                token = System.getenv("RENTENIX_CONTROL_TOKEN");
            } catch (RuntimeException invalid) {
                throw new IOException("Private supervisor control endpoint required", invalid);
            }
            if (!"http".equals(origin.getScheme()) || !"127.0.0.1".equals(origin.getHost())
                    || origin.getPort() < 1 || origin.getUserInfo() != null
                    || token == null || token.length() < 32) {
                throw new IOException("Invalid supervisor control endpoint");
            }
            workers.prestartAllCoreThreads();
        }

        JsonObject post(String path, JsonObject data) throws IOException {
            try {
                // The path is resolved against the origin, so an absolute path such as
                // "/host-ready" replaces any path the origin URL carried.
                HttpRequest request = HttpRequest.newBuilder(origin.resolve(path))
                        .timeout(Duration.ofSeconds(240))
                        .header("Authorization", "Bearer " + token)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(data), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<InputStream> response =
                        http.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream body = response.body()) {
                    // Reading one byte past the limit tells the two cases apart: a 1,048,576-byte
                    // body passes, while any longer body yields 1,048,577 bytes and is rejected
                    // without reading the rest.
                    byte[] bytes = body.readNBytes(1_048_577);
                    if (response.statusCode() != 200 || bytes.length > 1_048_576) {
                        throw new IOException("Supervisor rejected engine control: "
                                + response.statusCode());
                    }
                    return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Engine control interrupted", interrupted);
            } catch (RuntimeException invalid) {
                throw new IOException("Invalid supervisor engine reply", invalid);
            }
        }

        @Override
        public void close() {
            // Shuts down immediately, abandoning any request still in flight.
            http.shutdownNow();
            workers.shutdownNow();
        }
    }
}
