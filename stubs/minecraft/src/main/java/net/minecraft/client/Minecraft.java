// Stand-in for Minecraft 26.2's Minecraft: only the members RenteNix calls. It holds the game's
// parts and state, opens its window and runs the loop: input, queued tasks, 20 ticks a second, a
// drawn frame.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.FriendsService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.blaze3d.opengl.GlDebug;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.CrashReport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public Font font;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private final Window window;
    private final Thread gameThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final SoundManager soundManager;
    private final PackRepository resourcePackRepository;
    private final DownloadedPackSource downloadedPackSource = new DownloadedPackSource();
    private final EntityModelSet entityModels = new EntityModelSet();
    private User user;
    private ProfileResult profile;
    private FriendsService friendsService;
    private volatile boolean running = true;
    private long lastTick;
    private int frameWidth;
    private int frameHeight;
    private CursorType cursor = CursorType.DEFAULT;

    public Minecraft(File gameDirectory, User user, int width, int height, boolean fullscreen, String quickPlayServer) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.profile = new ProfileResult(new GameProfile(user.getProfileId(), user.getName()));
        // An offline session has no friends service until an identity brings one.
        options = new Options(gameDirectory);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialized");
        window = new Window(width, height, "Minecraft 26.2", fullscreen, () -> {
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        });
        GLFW.glfwMakeContextCurrent(window.handle());
        GL.createCapabilities();
        Set<String> extensions = new HashSet<>();
        for (int i = 0, count = GL33C.glGetInteger(GL33C.GL_NUM_EXTENSIONS); i < count; i++)
            extensions.add(GL33C.glGetStringi(GL33C.GL_EXTENSIONS, i));
        GlDebug.enableDebugCallback(1, true, extensions);
        reloadFonts();
        gui = new Gui(this);
        keyboardHandler = new KeyboardHandler(this);
        mouseHandler = new MouseHandler(this);
        keyboardHandler.setup(window.handle());
        mouseHandler.setup(window.handle());
        gameRenderer = new GameRenderer(window);
        soundManager = new SoundManager(options);
        resourcePackRepository = new PackRepository(new File(gameDirectory, "resourcepacks").toPath());
        resourcePackRepository.setSelected(options.resourcePacks);
        runClientEntrypoints();
        resizeGui();
        gui.setScreen(new TitleScreen());
        if (quickPlayServer != null)
            ConnectScreen.startConnecting(gui.screen(), this, ServerAddress.parseString(quickPlayServer),
                    new ServerData(quickPlayServer, quickPlayServer, ServerData.Type.OTHER), true, null);
    }

    /** Fabric's hook for mods: the loader, when present, runs every mod's client entry point. */
    private static void runClientEntrypoints() {
        // The unmodified game makes no such call, because Fabric's own patches run the client
        // entry points. Here the loader's method is looked up and invoked by reflection instead.
        try {
            Class.forName("net.fabricmc.loader.impl.FabricLoaderImpl", true, Minecraft.class.getClassLoader())
                    .getMethod("runClientEntrypoints").invoke(null);
        } catch (ClassNotFoundException vanilla) {
            // Started without a mod loader.
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Mod initialization failed", failure.getCause() == null ? failure : failure.getCause());
        }
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public User getUser() { return user; }

    public GameProfile getGameProfile() { return profile.profile(); }

    public FriendsService getFriendsService() { return friendsService; }

    public TextureManager getTextureManager() { return textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public DownloadedPackSource getDownloadedPackSource() { return downloadedPackSource; }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public boolean isEnforceUnicode() { return options.forceUnicodeFont().get(); }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /**
     * This stub always queues the task, even on the game thread. The game's event loop runs a task
     * at once when it is called on its own thread outside another task, so ordering that depends
     * on this differs here.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public void stop() { running = false; }

    /** Recomputes the GUI scale from the options and lays the open screen out again. */
    public void resizeGui() {
        frameWidth = window.getWidth();
        frameHeight = window.getHeight();
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        Screen screen = gui.screen();
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void run() {
        while (running) {
            if (GLFW.glfwWindowShouldClose(window.handle())) stop();
            else runTick(true);
        }
    }

    /**
     * One pass of the loop: window events, queued tasks, the ticks due at 20 a second, then a frame
     * drawn into the main target and shown. Menus draw at most 60 frames a second.
     */
    public void runTick(boolean render) {
        long started = System.nanoTime();
        GLFW.glfwPollEvents();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        long now = System.currentTimeMillis();
        if (lastTick == 0L || now - lastTick > 500L) lastTick = now - 50L;
        for (; now - lastTick >= 50L; lastTick += 50L) gui.tick();
        int width = window.getWidth(), height = window.getHeight();
        if (!render || width < 1 || height < 1) {
            sleepUntil(started + 50_000_000L);
            return;
        }
        if (width != frameWidth || height != frameHeight) resizeGui();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(gameRenderer.mainRenderTarget().begin(width, height),
                window.getGuiScaledWidth(), window.getGuiScaledHeight(), window.getGuiScale());
        int mouseX = (int) mouseHandler.guiX(), mouseY = (int) mouseHandler.guiY();
        float partialTick = (now - lastTick) / 50f;
        if (level != null) levelRenderer.extractLevel(graphics, this);
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (gui.overlay() != null) gui.overlay().extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.renderDeferredElements();
        if (graphics.cursor() != cursor) (cursor = graphics.cursor()).select(window);
        gameRenderer.mainRenderTarget().blitToScreen();
        GLFW.glfwSwapBuffers(window.handle());
        int limit = level == null ? Math.min(60, options.framerateLimit().get()) : options.framerateLimit().get();
        if (limit < 260) sleepUntil(started + 1_000_000_000L / limit);
    }

    private static void sleepUntil(long deadline) {
        long wait = deadline - System.nanoTime();
        if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
    }

    /** Loads the game font; run again on the game thread when the resource packs reload. */
    private void reloadFonts() {
        java.awt.Font regular = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);
        java.awt.Font bold = regular.deriveFont(java.awt.Font.BOLD);
        font = new Font(new Font.Provider() {
            @Override public GlyphSource glyphs(FontDescription description) {
                boolean strong = description instanceof FontDescription.Resource resource
                        && resource.id().getPath().endsWith("semibold");
                return () -> strong ? bold : regular;
            }

            @Override public EffectGlyph effect() { return new EffectGlyph() {}; }
        });
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> reload = CompletableFuture.runAsync(textureManager::reload, Util.backgroundExecutor())
                .thenRunAsync(this::reloadFonts, this::execute);
        gui.setOverlay(new LoadingOverlay(this, reload));
        return reload;
    }

    public void pauseGame(boolean pauseOnly) {
        if (level != null && gui.screen() == null) gui.setScreen(new PauseScreen(!pauseOnly));
    }

    /**
     * keepResourcePacks is ignored here. The game clears server-downloaded resource packs on
     * disconnect unless it is true.
     */
    public void disconnect(Screen next, boolean keepResourcePacks) {
        if (getConnection() != null) getConnection().close();
        level = null;
        player = null;
        gameMode = null;
        gui.setScreen(next);
    }

    public void close() {
        gameRenderer.mainRenderTarget().destroyBuffers();
        textureManager.close();
        soundManager.destroy();
        Util.shutdownExecutors();
        window.close();
        GLFW.glfwTerminate();
    }

    public static void crash(Minecraft minecraft, File gameDirectory, CrashReport report) {
        System.exit(saveReport(gameDirectory, report, -1));
    }

    public static void emergencySaveAndCrash(CrashReport report) {
        Minecraft minecraft = instance;
        if (minecraft != null) minecraft.disconnect(null, false);
        System.exit(saveReport(minecraft == null ? new File(".") : minecraft.gameDirectory, report, -1));
    }

    public static int saveReport(File gameDirectory, CrashReport report, int exitCode) {
        File file = new File(gameDirectory, "crash-reports/crash-"
                + DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss").format(LocalDateTime.now()) + "-client.txt");
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), report.getFriendlyReport());
            System.out.println("#@!@# Game crashed! Crash report saved to: #@!@# " + file.getAbsolutePath());
        } catch (IOException failure) {
            System.out.println("#@?@# Game crashed! Crash report could not be saved. #@?@#");
            exitCode = -2;
        }
        Bootstrap.shutdownStdout();
        return exitCode;
    }
}
