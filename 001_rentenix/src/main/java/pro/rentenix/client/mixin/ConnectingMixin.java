/*
 * Restyles the connecting screen and adds window controls to it. After each init it adds the
 * chrome's buttons, ticks the chrome every screen tick, and passes mouse presses, drags and
 * releases to it before vanilla handling. Every handler checks the chrome for null, because it
 * only exists once init has run. Rendering replaces vanilla entirely: it draws the background,
 * brand, a shadowed panel with the wrapped status, and the buttons in a themed layout, then
 * cancels the original method.
 */
package pro.rentenix.client.mixin;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pro.rentenix.client.Theme;
import pro.rentenix.client.WindowChrome;

@Mixin(ConnectScreen.class)
public abstract class ConnectingMixin extends Screen {

    @Shadow private Component status;
    /**
     * Created on the first init and kept for the life of this screen instance; null before that.
     */
    @Unique private WindowChrome rentenix$chrome;

    protected ConnectingMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void rentenix$controls(CallbackInfo callback) {
        // Later inits reuse the same chrome but add its buttons again, so a re-initialised screen
        // still has them.
        if (rentenix$chrome == null) rentenix$chrome = new WindowChrome(this.minecraft);
        for (WindowChrome.Button control : rentenix$chrome.buttons(this.width)) addRenderableWidget(control);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void rentenix$windowTick(CallbackInfo callback) {
        if (rentenix$chrome != null) rentenix$chrome.tick();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (rentenix$chrome != null) {
            // A press on the window controls cancels the chrome's pending action and then takes
            // the normal route, so the control widget itself receives the click.
            if (WindowChrome.controlsHit(event.x(), event.y(), this.width)) {
                rentenix$chrome.cancel();
                return super.mouseClicked(event, twice);
            }
            // True when the point lies on any visible widget; its negation tells press whether the
            // point is clear of widgets.
            boolean interactive = this.children().stream().anyMatch(child -> child instanceof AbstractWidget widget
                    && widget.visible && widget.isMouseOver(event.x(), event.y()));
            // If the chrome consumes the press, vanilla click handling is skipped.
            if (rentenix$chrome.press(event, twice, this.width, this.height, !interactive)) return true;
        }
        return super.mouseClicked(event, twice);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Short-circuit order: drag is only called when a chrome exists, and vanilla dragging runs
        // only when drag returns false.
        return rentenix$chrome != null && rentenix$chrome.drag() || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (rentenix$chrome != null) rentenix$chrome.release(event);
        return super.mouseReleased(event);
    }

    @Override
    public void removed() {
        // The chrome is cancelled before vanilla teardown, as it is for clicks on the controls.
        if (rentenix$chrome != null) rentenix$chrome.cancel();
        super.removed();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void rentenix$connecting(GuiGraphicsExtractor g, int mx, int my, float delta, CallbackInfo ci) {
        int width = g.guiWidth();
        int height = g.guiHeight();
        int x = width / 2;
        int y = height / 2;
        // Panel is 380 wide but keeps 24 free on each side: at a gui width of 300 it shrinks to
        // 252.
        int panelWidth = Math.min(380, width - 48);
        Theme.crop(g, Identifier.parse("rentenix:textures/gui/background.png"), 0, 0, width, height, 16f / 9f);
        // Brand sits 10 right of a centred 1140-wide column, never nearer than 24 to the left
        // edge: width 1400 gives x 140, width 800 gives 24.
        Theme.smoothImage(g, Identifier.parse("rentenix:textures/gui/brand.png"),
                Math.max(24, (width - 1140) / 2 + 10), 36, 190, 41);
        // Drawn first and 5 lower than the panel that follows, this translucent copy shows as a
        // shadow under it.
        Theme.round(g, x - panelWidth / 2, y - 72, panelWidth, 160, 12, 0x30122530);
        Theme.round(g, x - panelWidth / 2, y - 77, panelWidth, 160, 12, Theme.BG);
        Minecraft minecraft = Minecraft.getInstance();
        // Status text is wrapped to the panel width minus 56, leaving 28 on each side.
        List<FormattedCharSequence> lines = minecraft.font.split(Theme.component(Theme.connectionText(status)),
                panelWidth - 56);
        // Only the first three wrapped lines are drawn, 16 apart starting 43 above centre; further
        // lines are dropped.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            FormattedCharSequence line = lines.get(i);
            g.text(minecraft.font, line, x - minecraft.font.width(line) / 2, y - 43 + i * 16, Theme.TEXT, false);
        }
        // Children are drawn here because the vanilla render method is cancelled at the end.
        for (GuiEventListener child : this.children()) {
            if (child instanceof WindowChrome.Button button)
                button.extractRenderState(g, mx, my, delta);
            else if (child instanceof AbstractWidget button) {
                // Each non-chrome widget is moved on every frame into a 220 by 32 slot, centred
                // horizontally and 32 below the middle.
                button.setX(x - 110);
                button.setY(y + 32);
                button.setWidth(220);
                button.setHeight(32);
                // Hover is tested against the fixed 220 by 32 box, or taken from keyboard focus; a
                // hovered button gets the light fill.
                boolean hover = (mx >= button.getX() && mx < button.getX() + 220
                        && my >= button.getY() && my < button.getY() + 32) || button.isFocused();
                Theme.round(g, button.getX(), button.getY(), 220, 32, 5, hover ? 0xFFE8F0F3 : Theme.PANEL);
                Theme.centered(g, Theme.connectionText(button.getMessage()), x, button.getY() + 9,
                        button.active ? Theme.TEXT : Theme.MUTED);
            }
            else if (child instanceof Renderable renderable) renderable.extractRenderState(g, mx, my, delta);
        }
        if (rentenix$chrome != null) rentenix$chrome.cursor(g, mx, my, width, height);
        // Cancelling skips vanilla's own drawing of this screen.
        ci.cancel();
    }
}
