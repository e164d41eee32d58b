/*
 * Holds the user's menu scale choice and turns it into a GUI scale while a host screen or the
 * connect screen is shown. configure loads the stored choice, and setPreference saves and adopts a
 * new one. desired computes the scale for the current window. screenChanged records whether such a
 * screen is showing and asks the client to resize its GUI when that state changes or the current
 * scale differs from desired. A choice of 0 means automatic; 1 to 8 request a fixed scale.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.Window;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;

/** Applies the client's menu scale only while a host UI is active. */
public final class MenuScale {
    public static final int MAX_PREFERENCE = 8;
    /**
     * screenChanged sets this; while it is true, setPreference resizes the GUI immediately.
     */
    public static boolean active;
    private static UiPreferences preferences;
    private static int preference;

    public static void configure(UiPreferences configured) {
        preferences = configured;
        preference = configured.loadMenuScale();
    }

    public static int preference() { return preference; }

    public static void setPreference(int value) {
        if (value < 0 || value > MAX_PREFERENCE) throw new IllegalArgumentException("Invalid menu scale");
        try {
            // The value is saved before it is adopted. If saving fails, the client notice is set
            // to "error" and the old preference stays. If configure was never called, nothing is
            // saved but the value is still used.
            if (preferences != null) preferences.saveMenuScale(value);
        } catch (IOException failure) {
            if (RenteNixClient.INSTANCE != null) RenteNixClient.INSTANCE.notice = "error";
            return;
        }
        preference = value;
        if (active) Minecraft.getInstance().resizeGui();
    }

    public static int desired() {
        Window window = Minecraft.getInstance().getWindow();
        return forDimensions(window.getWidth(), window.getHeight(), window.getScreenWidth(), window.getScreenHeight(), preference);
    }

    public static int maximum() {
        Window window = Minecraft.getInstance().getWindow();
        return maximum(window.getWidth(), window.getHeight());
    }

    static int maximum(int width, int height) {
        // Allows one step per 640 by 400 of framebuffer, held to the range 1 to 8; for example,
        // 1920 by 1080 gives min(3, 2) = 2.
        return Math.clamp(Math.min(width / 640, height / 400), 1, MAX_PREFERENCE);
    }

    static int forDimensions(int framebufferWidth, int framebufferHeight, int windowWidth, int windowHeight,
                             int selectedScale) {
        // A choice of 0 selects the automatic scale; any other choice is capped by what the
        // framebuffer can fit.
        if (selectedScale == 0) return forDimensions(framebufferWidth, framebufferHeight, windowWidth, windowHeight);
        if (framebufferWidth <= 0 || framebufferHeight <= 0 || windowWidth <= 0 || windowHeight <= 0) return 1;
        return Math.clamp(selectedScale, 1, maximum(framebufferWidth, framebufferHeight));
    }

    static int forDimensions(int framebufferWidth, int framebufferHeight, int windowWidth, int windowHeight) {
        if (framebufferWidth <= 0 || framebufferHeight <= 0 || windowWidth <= 0 || windowHeight <= 0) return 1;
        // The automatic scale is the framebuffer-to-window ratio, raised to a floor based on 1280
        // by 760, then capped so that a layout of up to 800 by 600 window units still fits. For a
        // 2560 by 1440 framebuffer in a 1280 by 720 window: the ratio is 2, the floor is
        // round(min(2, 1.89)) = 2, the cap is min(3, 2) = 2, so the result is 2.
        int requested = Math.max(1, Math.round(Math.min(
            (float) framebufferWidth / windowWidth, (float) framebufferHeight / windowHeight)));
        int readabilityFloor = Math.max(1, Math.round(Math.min(framebufferWidth / 1280f, framebufferHeight / 760f)));
        int intendedLayoutFit = Math.max(1, Math.min(
            framebufferWidth / Math.min(800, windowWidth), framebufferHeight / Math.min(600, windowHeight)));
        return Math.min(Math.max(requested, readabilityFloor), intendedLayoutFit);
    }

    public static void screenChanged(Screen screen) {
        boolean nextActive = screen instanceof RenteNixScreen || screen instanceof ConnectScreen;
        boolean changed = active != nextActive;
        active = nextActive;
        // Resizes whenever the active state changes, and also while active if the window's current
        // scale differs from desired.
        if (changed || nextActive && Minecraft.getInstance().getWindow().getGuiScale() != desired()) {
            Minecraft.getInstance().resizeGui();
        }
    }
}
