// Stand-in for Minecraft 26.2's Minecraft: only the members RenteNix calls. It holds the game's
// parts and state; its main loop comes with the launch.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.FriendsService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.CrashReport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final GameRenderer gameRenderer;
    public Font font;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private final Window window;
    private final Thread gameThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager;
    private final PackRepository resourcePackRepository;
    private final DownloadedPackSource downloadedPackSource = new DownloadedPackSource();
    private final EntityModelSet entityModels = new EntityModelSet();
    private ClientPacketListener connection;
    private User user;
    private ProfileResult profile;
    private FriendsService friendsService;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, Window window, Font font, User user, FriendsService friendsService) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.font = font;
        this.user = user;
        this.profile = new ProfileResult(new GameProfile(user.getProfileId(), user.getName()));
        this.friendsService = friendsService;
        options = new Options(gameDirectory);
        gui = new Gui(this);
        keyboardHandler = new KeyboardHandler(this);
        gameRenderer = new GameRenderer(window);
        soundManager = new SoundManager(options);
        resourcePackRepository = new PackRepository(new File(gameDirectory, "resourcepacks").toPath());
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

    public ClientPacketListener getConnection() { return connection; }

    public boolean isEnforceUnicode() { return options.forceUnicodeFont().get(); }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    public void execute(Runnable task) { tasks.add(task); }

    public void stop() { running = false; }

    /** Recomputes the GUI scale from the options and lays the open screen out again. */
    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        Screen screen = gui.screen();
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One pass of the loop: queued tasks, then a game tick. */
    public void runTick(boolean render) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        gui.tick();
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> reload = CompletableFuture.runAsync(textureManager::reload, Util.backgroundExecutor());
        gui.setOverlay(new LoadingOverlay(this, reload));
        return reload;
    }

    public void pauseGame(boolean pauseOnly) {
        if (level != null && gui.screen() == null) gui.setScreen(new PauseScreen(!pauseOnly));
    }

    public void disconnect(Screen next, boolean keepResourcePacks) {
        if (connection != null) connection.close();
        connection = null;
        level = null;
        player = null;
        gameMode = null;
        gui.setScreen(next);
    }

    public void close() {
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
