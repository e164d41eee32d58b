package pro.rentenix.client;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** Decides when native client toasts needing topmost draw order are replaced by host UI. */
public final class MenuToasts {
    private MenuToasts() {}

    public static boolean suppressed(Screen latest, Overlay top) {
        // Either argument may be null, in which case its instanceof test is simply false.
        return latest instanceof RenteNixScreen
            || latest instanceof ConnectScreen
            || top instanceof LoadingOverlay;
    }
}
