// Stand-in for Minecraft 26.2's LoadingOverlay: shown while resources load; it removes itself when
// the reload it watches is done.
package net.minecraft.client.gui.screens;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    private final CompletableFuture<?> reload;

    public LoadingOverlay(Minecraft minecraft, CompletableFuture<?> reload) {
        this.minecraft = minecraft;
        this.reload = reload;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (reload.isDone()) minecraft.gui.setOverlay(null);
    }
}
