package pro.rentenix.runtime.probe;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import pro.rentenix.client.ClientApi;
import pro.rentenix.client.FlatButton;
import pro.rentenix.client.RenteNixClient;
import pro.rentenix.client.SessionStore;
import pro.rentenix.client.Theme;
import pro.rentenix.client.UiPreferences;

/// Runs inside a realm (ScreenJobsTest): the game stand-in with the mod and its mixins, its API and
/// supervisor control pointed at the test's stand-ins, driven through the RenteNix screen's widgets.
public final class ScreenJobs {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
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
        client.control.token(controlToken);
        client.refreshSpaces();

        // Sign-in: the device code is approved at /device, the supervisor applies the identity, the home page shows.
        var token = signIn("Steve");
        check(game.getUser().getName().equals("Steve") && Files.exists(dir.resolve("session.json")), "signed in as Steve");
        var status = client.control.get("/status").get();
        check(status.get("playerName").getAsString().equals("Steve") && !status.get("identityApplyRequired").getAsBoolean(), status.toString());
        check(labels().contains("Steve") && client.spaces.size() == 4, "home with the catalog");

        // Home: an empty post is not sent; a post is published and stored.
        press("publish");
        widget(MultiLineEditBox.class).setValue("Hello #first");
        press("publish");
        pump(() -> get("/api/hub").contains("Hello #first"));
        check(get("/api/hub").split("\"body\"").length == 2, "one post stored");

        // Settings and language: the master slider reaches options.txt; every row is labelled; the language is kept.
        client.setLanguage("en");
        press("settings");
        widget(AbstractWidget.class, "SettingsSlider").keyPressed(new KeyEvent(268, 0, 0));
        for (var tab : List.of("video", "controls", "gameplay", "audio")) {
            for (var label : labels()) check(!label.split(":")[0].matches("[a-z][A-Za-z.]*"), "untranslated " + label);
            press(tab);
        }
        check(Files.readString(dir.resolve("game/options.txt")).contains("soundCategory_master:0.0"), "master volume saved");
        client.setLanguage("vi");
        check(labels().contains("Trang chủ"), "Vietnamese labels");
        check(new UiPreferences(dir.resolve("game/config/rentenix/preferences.json"), null).load("ru").equals("vi"), "language kept");

        // Realtime: session.expired signs the game out.
        send("/api/logout", token, "");
        pump(() -> client.session == null);
        check(!Files.exists(dir.resolve("session.json")) && labels().stream().noneMatch("Steve"::equals), "signed out");

        // Logout returns to sign-in and clears the supervisor's identity.
        signIn("Alex");
        press("logout");
        pump(() -> client.session == null);
        status = client.control.get("/status").get();
        check(!Files.exists(dir.resolve("session.json")) && !status.get("playerName").getAsString().equals("Alex"), status.toString());
        game.close();
    }

    private static String signIn(String name) throws Exception {
        client.beginLogin();
        pump(() -> !client.loginCode().isBlank());
        send("/device", null, "code=" + client.loginCode() + "&name=" + name);
        pump(() -> client.session != null && labels().contains(name));
        return client.session.token();
    }

    private static List<String> labels() {
        return game.gui.screen().children().stream().filter(AbstractWidget.class::isInstance)
            .map(widget -> ((AbstractWidget) widget).getMessage().getString()).toList();
    }

    private static <T> T widget(Class<T> type, String... simpleName) {
        return game.gui.screen().children().stream().filter(type::isInstance).map(type::cast)
            .filter(widget -> simpleName.length == 0 || widget.getClass().getSimpleName().equals(simpleName[0])).findFirst().orElseThrow();
    }

    private static void press(String key) {
        var button = game.gui.screen().children().stream().filter(FlatButton.class::isInstance).map(FlatButton.class::cast)
            .filter(found -> found.getMessage().getString().equals(Theme.t(key)) || found.getMessage().getString().equalsIgnoreCase(key))
            .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        button.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, new MouseButtonInfo(0, 0)), false);
        pump(() -> true);
    }

    private static void pump(BooleanSupplier done) {
        for (long deadline = System.currentTimeMillis() + 15_000; ; ) {
            game.runTick(false);
            if (done.getAsBoolean()) return;
            check(System.currentTimeMillis() < deadline, "timed out");
        }
    }

    private static String send(String path, String token, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(api + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) request.header("Authorization", "Bearer " + token);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String get(String path) {
        try {
            var request = HttpRequest.newBuilder(URI.create(api + path)).header("Authorization", "Bearer " + client.session.token());
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
