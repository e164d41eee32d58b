/*
 * Draws a rounded, clickable button whose fill, text colour and icon style come from its Kind. It
 * lays out an optional icon and a label, centred in the button or inset 9 pixels from the left for
 * NAV, and runs a single Runnable on a click or on Enter, Space or keypad Enter. The label is
 * shortened to the room left after the icon and padding, and MenuTooltip is given both the full
 * and the shortened text. The label's vertical offset is cached and measured again only when the
 * font or MenuFont's metrics revision changes.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

/** Rounded flat button with an optional icon and a label. */
public final class FlatButton extends AbstractWidget {
    public enum Kind { PRIMARY, QUIET, NAV, IMAGE, CHROME }
    private final Runnable action;
    private final Kind kind;
    private final String icon;
    private Font measuredFont;
    /**
     * Because measuredFont starts null, the first label draw always measures, whatever this
     * starting revision is.
     */
    private long measuredRevision = -1L;
    private float labelCenter;
    /**
     * Public and set by callers; it keeps the hover fill showing on every kind except PRIMARY,
     * whose fill depends only on active.
     */
    public boolean selected;

    public FlatButton(int x, int y, int width, int height, String label, String icon,
            Kind kind, Runnable action) {
        super(x, y, width, height, Theme.component(label));
        this.icon = icon;
        this.kind = kind;
        this.action = action;
        // Narrow CHROME buttons never draw their label (see extractWidgetRenderState), so the
        // label becomes a tooltip when the button is built.
        if (kind == Kind.CHROME && width <= 50 && !label.isBlank())
            MenuTooltip.set(this, label);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean hot = isHoveredOrFocused();
        boolean brandedIcon = icon != null && icon.startsWith("flag-");
        int fill = switch (kind) {
            case PRIMARY -> active ? Theme.ACCENT : 0xFF99C3CB;
            // A fill of 0 skips the background entirely; "flag-" icons still get the CHROME
            // backing when idle.
            case CHROME -> hot || selected ? 0xFF37434A : brandedIcon ? Theme.CHROME : 0;
            case NAV, IMAGE, QUIET -> hot || selected ? 0xFFEAF3F5 : 0;
        };
        if (fill != 0) Theme.round(g, getX(), getY(), width, height, 5, fill);
        int textColor = kind == Kind.PRIMARY || kind == Kind.CHROME ? 0xFFFFFFFF
                : active ? Theme.TEXT : Theme.MUTED;
        String label = getMessage().getString();
        if (kind == Kind.CHROME && width <= 50) label = "";
        if (kind == Kind.IMAGE) label = "";
        // Icons shrink with short buttons: height 30 gives 18 (capped), and height 20 gives 10.
        int iconSize = Math.min(18, height - 10);
        int iconWidth = icon == null ? 0 : brandedIcon ? 16 : iconSize;
        int iconHeight = brandedIcon ? 12 : iconSize;
        int gap = icon != null && !label.isEmpty() ? 8 : 0;
        // 18 pixels of padding plus the icon and gap are held back; at width 120 with an 18-pixel
        // icon, 44 is reserved and the label fits into 76.
        int reserved = 18 + iconWidth + gap;
        label = Theme.fit(label, Math.max(0, width - reserved));
        if (!getMessage().getString().isBlank())
            MenuTooltip.set(this, MenuTooltip.clipped(getMessage().getString(), label));
        int contentWidth = iconWidth + (label.isEmpty() ? 0 : gap + Theme.measure(label));
        // For centring, width 120 and content 60 start drawing 30 pixels in; the icon then moves x
        // right by its width plus the gap.
        int x = getX() + (kind == Kind.NAV ? 9 : (width - contentWidth) / 2);
        if (icon != null) {
            if (brandedIcon)
                Theme.smoothImage(g, Identifier.parse("rentenix:textures/gui/" + icon + ".png"),
                        x, getY() + (height - iconHeight) / 2, iconWidth, iconHeight);
            else if (kind == Kind.CHROME || kind == Kind.PRIMARY)
                Theme.lightIcon(g, icon, x, getY() + (height - iconSize) / 2, iconSize);
            else
                Theme.icon(g, icon, x, getY() + (height - iconSize) / 2, iconSize);
            x += iconWidth + gap;
        }
        if (!label.isEmpty()) {
            Font font = Minecraft.getInstance().font;
            long revision = MenuFont.metricsRevision();
            // Remeasures the "Hx" centre only when the font object or the metrics revision
            // changes, instead of on every frame.
            if (font != measuredFont || revision != measuredRevision) {
                labelCenter = MenuFont.visualCenterY(font, Theme.component("Hx"));
                measuredFont = font;
                measuredRevision = revision;
            }
            // Puts the measured visual centre of the text on the button's midline rather than
            // aligning the text by its top edge.
            int textY = Math.round(getY() + height / 2.0f - labelCenter);
            Theme.text(g, label, x, textY, textColor);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { action.run(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Inactive buttons take no keys, and only the three confirm keys run the action; any other
        // key returns false so the event passes on.
        if (!active || (event.key() != InputConstants.KEY_RETURN && event.key() != InputConstants.KEY_SPACE && event.key() != InputConstants.KEY_NUMPADENTER)) return false;
        action.run();
        return true;
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
