// Stand-in for Minecraft 26.2's Gui: only the members RenteNix calls. It holds the open screen and
// the overlay above it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() { return screen; }

    public Overlay overlay() { return overlay; }

    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    /** The old screen is told it was removed, the new one that it was added, then laid out. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void tick() {
        if (screen != null) screen.tick();
    }
}
