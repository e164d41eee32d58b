/*
 * Drives the mod's RenteNix screen from inside a realm, one tick at a time, through sign-in,
 * posting, the hub, profile, messages, settings and language, realtime events, logout and a
 * refused sign-in, in that order. run() builds a Minecraft instance and points the RenteNixClient
 * singleton at the given API and supervisor control, so later steps depend on the state earlier
 * ones leave: the signed-in session, posts already published, the chosen language. Widgets are
 * found among the current screen's children and clicked directly; progress is awaited with pump(),
 * which ticks the game until a condition holds, and the result is checked both against the API and
 * against the text drawn by the screen. Any failed check throws AssertionError out of run().
 */
package pro.rentenix.runtime.probe;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import pro.rentenix.client.ClientApi;
import pro.rentenix.client.FlatButton;
import pro.rentenix.client.RenteNixClient;
import pro.rentenix.client.SessionStore;
import pro.rentenix.client.Theme;
import pro.rentenix.client.UiPreferences;

/// Runs inside a realm (ScreenJobsTest): the game stand-in with the mod and its mixins, its API and
/// supervisor control pointed at the test's stand-ins, driven through the RenteNix screen's widgets.
public final class ScreenJobs {
    /**
     * One HTTP client shared by all the test's own API calls.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set by run() before any helper reads them; every helper works on the game's current screen
     * and the client singleton.
     */
    private static Minecraft game;
    private static RenteNixClient client;
    private static String api;

    public static void run(String directory, String origin, String control, String controlToken) throws Exception {
        var dir = Path.of(directory);
        api = origin;
        game = new Minecraft(dir.resolve("game").toFile(), new User("Player", UUID.randomUUID(), "0", Optional.empty(), Optional.empty()),
            1280, 800, false, null);
        client = RenteNixClient.INSTANCE;
        client.api = new ClientApi(URI.create(api));
        client.store = new SessionStore(dir.resolve("session.json"), URI.create(api));
        client.control = new ClientApi(URI.create(control));
        // The supervisor's control server needs its bearer token on every request.
        client.control.token(controlToken);
        // Loads the space catalog before sign-in; the home check below expects four spaces.
        client.refreshSpaces();

        // Sign-in: the device code is approved at /device, the supervisor applies the identity, the home page shows.
        var token = signIn("Steve");
        check(game.getUser().getName().equals("Steve") && Files.exists(dir.resolve("session.json")), "signed in as Steve");
        var status = client.control.get("/status").get();
        // After sign-in the supervisor must hold Steve's identity with no apply still pending.
        check(status.get("playerName").getAsString().equals("Steve") && !status.get("identityApplyRequired").getAsBoolean(), status.toString());
        check(labels().contains("Steve") && client.spaces.size() == 4, "home with the catalog");

        // Home: an empty post is not sent; a post is published and stored.
        press("publish");
        widget(MultiLineEditBox.class).setValue("Hello #first");
        press("publish");
        pump(() -> get("/api/hub").contains("Hello #first"));
        // Splitting on "body" gives 2 pieces only when the hub holds exactly one post.
        check(get("/api/hub").split("\"body\"").length == 2, "one post stored");

        // Hub: like toggles the count (the API agrees), share copies the link; a thread shows its replies and a new one.
        long id = json("/api/hub").getAsJsonArray("posts").get(0).getAsJsonObject().get("id").getAsLong();
        // Seeds a reply directly through the API with Steve's token so the thread view has one to
        // show.
        send("/api/posts", token, "{\"body\":\"Seeded reply\",\"parentId\":" + id + ",\"clientId\":\"seed\"}");
        press("hub");
        pump(() -> drawn().contains("Hello #first"));
        // Click points are offsets from the editor's position; y is moved 91 pixels down.
        int x = widget(MultiLineEditBox.class).getX(), y = widget(MultiLineEditBox.class).getY() + 91;
        // The first click likes the post and the second takes the like back, so the count goes 1
        // then 0.
        for (int likes : new int[] {1, 0}) {
            click(x + 80, y + 60);
            // Drawn lines have the form x:text, so this matches only the count drawn at column x +
            // 86.
            pump(() -> drawn().contains("\n" + (x + 86) + ":" + likes + "\n"));
            check(json("/api/posts/" + id).getAsJsonObject("post").get("likeCount").getAsInt() == likes, "likes " + likes);
        }
        click(x + 140, y + 60);
        check(GLFW.glfwGetClipboardString(game.getWindow().handle()).equals(api + "/post/" + id), "link copied");
        // Opens the post's thread, which must show the seeded reply.
        click(x + 10, y + 30);
        pump(() -> drawn().contains("Seeded reply"));
        widget(MultiLineEditBox.class).setValue("My reply");
        press("reply");
        // Waits for the editor to be cleared and the reply to be drawn.
        pump(() -> widget(MultiLineEditBox.class).getValue().isEmpty() && drawn().contains("My reply"));

        // Profile: a wall post appears, the bio is saved, a skin over 100 KiB is refused.
        press("Steve");
        widget(MultiLineEditBox.class).setValue("On my wall");
        press("publish");
        pump(() -> widget(MultiLineEditBox.class).getValue().isEmpty() && drawn().contains("On my wall"));
        press("settings");
        var bio = widget(MultiLineEditBox.class);
        // The editor is focused before its value is set.
        bio.setFocused(true);
        bio.setValue("Builds reactors");
        press("save");
        pump(() -> json("/api/profiles/Steve").getAsJsonObject("account").get("bio").getAsString().equals("Builds reactors")
            && !drawn().contains(Theme.t("switching")));
        var skin = dir.resolve("skin.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skin.toFile());
        // A 64 by 64 PNG padded with 100 × 1024 zero bytes, which puts it over 100 KiB.
        Files.write(skin, new byte[100 * 1024], StandardOpenOption.APPEND);
        // The file dialog opened by uploadSkin is driven from another thread with xdotool: wait
        // for a visible zenity window, focus it, open the location field, type the path and press
        // Return; it is a daemon so it never keeps the JVM alive.
        Thread.ofPlatform().daemon().start(() -> {
            var dialog = exec("xdotool", "search", "--sync", "--onlyvisible", "--class", "zenity").strip();
            exec("xdotool", "sleep", "1", "windowfocus", "--sync", dialog, "key", "ctrl+l", "sleep", "0.5", "type", "--delay", "20", skin.toString());
            // Return picks the file; a dialog still open 10 s later is closed so the game is not held.
            exec("xdotool", "sleep", "1", "key", "Return", "sleep", "10", "search", "--onlyvisible", "--class", "zenity", "windowkill");
        });
        press("uploadSkin");
        // The upload must end with the error notice, and the profile must keep no skin.
        pump(() -> client.notice.equals("error"));
        check(json("/api/profiles/Steve").get("skinUrl").getAsString().isEmpty(), "no skin kept");

        // Messages: a sent message appears; a draft typed for one peer never shows for another.
        send("/register", null, "name=Bob");
        send("/register", null, "name=Carl");
        press("messages");
        pump(() -> labels().contains("Carl"));
        press("Bob");
        widget(EditBox.class).setValue("Hi Bob");
        press("send");
        pump(() -> widget(EditBox.class).getValue().isEmpty() && drawn().contains("Hi Bob"));
        widget(EditBox.class).setValue("Only for Bob");
        press("Carl");
        check(widget(EditBox.class).getValue().isEmpty() && !drawn().contains("Only for Bob"), "drafts apart");

        // Settings and language: the master slider reaches options.txt; every row is labelled; the language is kept.
        client.setLanguage("en");
        press("settings");
        // Sends a key press straight to the first SettingsSlider, which the options.txt check
        // expects to set the master volume to 0.0.
        widget(AbstractWidget.class, "SettingsSlider").keyPressed(new KeyEvent(268, 0, 0));
        for (var tab : List.of("video", "controls", "gameplay", "audio")) {
            // A label whose part before ':' is only letters and dots starting with a lower-case
            // letter looks like an untranslated key. Each pass checks the current page's labels
            // before pressing the next tab.
            for (var label : labels()) check(!label.split(":")[0].matches("[a-z][A-Za-z.]*"), "untranslated " + label);
            press(tab);
        }
        check(Files.readString(dir.resolve("game/options.txt")).contains("soundCategory_master:0.0"), "master volume saved");
        client.setLanguage("vi");
        check(labels().contains("Trang chủ"), "Vietnamese labels");
        // The preferences file read back from disk must hold the chosen language.
        check(new UiPreferences(dir.resolve("game/config/rentenix/preferences.json"), null).load("ru").equals("vi"), "language kept");

        // Realtime: a cancelled sign-in makes the open socket stale; the next event closes it and the game connects again.
        press("hub");
        client.cancelLogin();
        // Posts Ping up to 40 times, ticking 10 times after each, until the screen draws it.
        for (int ping = 0; !drawn().contains("Ping"); ping++) {
            check(ping < 40, "realtime back after a cancelled sign-in");
            send("/api/posts", token, "{\"body\":\"Ping\",\"clientId\":\"ping" + ping + "\"}");
            for (int tick = 0; tick < 10; tick++) game.runTick(false);
        }

        // Realtime: session.expired signs the game out.
        send("/api/logout", token, "");
        pump(() -> client.session == null);
        // No widget may still be labelled Steve.
        check(!Files.exists(dir.resolve("session.json")) && labels().stream().noneMatch("Steve"::equals), "signed out");

        // Logout returns to sign-in and clears the supervisor's identity.
        signIn("Alex");
        press("logout");
        pump(() -> client.session == null);
        status = client.control.get("/status").get();
        // Logging out from the screen must also clear the supervisor's player name.
        check(!Files.exists(dir.resolve("session.json")) && !status.get("playerName").getAsString().equals("Alex"), status.toString());

        // Sign-in refused: the code is declined at /device, the game's poll is refused and the error notice shows.
        client.beginLogin();
        pump(() -> !client.loginCode().isBlank());
        // Declines the code instead of approving it, so the game's next poll is refused.
        send("/device", null, "code=" + client.loginCode() + "&decline=");
        pump(() -> !client.loginPending());
        check(client.session == null && drawn().contains(Theme.t("error")), "refused sign-in notice");
        game.close();
    }

    /**
     * Starts a device login, approves its code at /device under the given name, waits until the
     * screen shows that name and returns the session token for API calls.
     */
    private static String signIn(String name) throws Exception {
        client.beginLogin();
        pump(() -> !client.loginCode().isBlank());
        send("/device", null, "code=" + client.loginCode() + "&name=" + name);
        pump(() -> client.session != null && labels().contains(name));
        return client.session.token();
    }

    /**
     * The message text of every widget on the current screen.
     */
    private static List<String> labels() {
        return game.gui.screen().children().stream().filter(AbstractWidget.class::isInstance)
            .map(widget -> ((AbstractWidget) widget).getMessage().getString()).toList();
    }

    /**
     * The first child of the given type; a simple class name, when given, also has to match.
     * Throws NoSuchElementException when none does.
     */
    private static <T> T widget(Class<T> type, String... simpleName) {
        return game.gui.screen().children().stream().filter(type::isInstance).map(type::cast)
            .filter(widget -> simpleName.length == 0 || widget.getClass().getSimpleName().equals(simpleName[0])).findFirst().orElseThrow();
    }

    private static void press(String key) {
        // Matches the translated label of the key, or the key itself ignoring case, so player
        // names such as Steve or Bob work as keys too.
        var button = game.gui.screen().children().stream().filter(FlatButton.class::isInstance).map(FlatButton.class::cast)
            .filter(found -> found.getMessage().getString().equals(Theme.t(key)) || found.getMessage().getString().equalsIgnoreCase(key))
            .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        // Clicks one pixel inside the button's top-left corner with button 0.
        button.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, new MouseButtonInfo(0, 0)), false);
        // A condition that is always true runs exactly one tick so the press takes effect.
        pump(() -> true);
    }

    private static void click(int x, int y) {
        game.gui.screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
        pump(() -> true);
    }

    /** The text the screen draws in a frame, one "x:text" line per call. */
    private static String drawn() {
        // Starting with a newline makes every entry, the first included, lie between two newlines,
        // so a search for "\nx:text\n" matches whole lines only.
        var shown = new StringBuilder("\n");
        var screen = game.gui.screen();
        // Renders into a 1 by 1 image, since only the text calls are recorded.
        screen.extractRenderState(new GuiGraphicsExtractor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(), screen.width, screen.height, 1) {
            @Override public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                shown.append(x).append(':');
                text.accept((index, style, codepoint) -> { shown.appendCodePoint(codepoint); return true; });
                shown.append('\n');
            }
        }, 0, 0, 0);
        return shown.toString();
    }

    private static String exec(String... command) {
        try {
            var process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // A command still running after 20 seconds is destroyed before its output is read;
            // stderr is merged into that output.
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroy();
            return new String(process.getInputStream().readAllBytes());
        } catch (Exception failure) {
            // Any failure starting or waiting on the command fails the test.
            throw new AssertionError(failure);
        }
    }

    /**
     * Ticks once before each test of the condition, so done is never checked on a stale frame; it
     * gives up after 15 seconds.
     */
    private static void pump(BooleanSupplier done) {
        for (long deadline = System.currentTimeMillis() + 15_000; ; ) {
            game.runTick(false);
            if (done.getAsBoolean()) return;
            check(System.currentTimeMillis() < deadline, "timed out");
        }
    }

    /**
     * Posts the body, with a bearer token only when one is given, and returns the response body
     * without checking the status.
     */
    private static String send(String path, String token, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(api + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) request.header("Authorization", "Bearer " + token);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String get(String path) {
        try {
            // Uses the current session's token, so a call while signed out fails, and the catch
            // turns that into AssertionError.
            var request = HttpRequest.newBuilder(URI.create(api + path)).header("Authorization", "Bearer " + client.session.token());
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    private static JsonObject json(String path) {
        return JsonParser.parseString(get(path)).getAsJsonObject();
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
