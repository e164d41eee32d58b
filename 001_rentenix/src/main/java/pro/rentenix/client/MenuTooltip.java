/*
 * Shows tooltips on host screens and the connect screen in the host's own style. set attaches a
 * text tooltip to a widget and records the text in a weak map so that repeated calls are skipped.
 * defer stores a draw callback on the graphics object through MenuTooltipLayer. draw wraps the
 * text, caps the line count, places and clamps the box, and paints it. wrapWidth, lineLimit and
 * bounds hold the size arithmetic that draw relies on.
 */
package pro.rentenix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2ic;

import pro.rentenix.client.mixin.MenuTooltipLayer;

/** Host-native tooltip presenter for adapter-owned full-text hit targets. */
public final class MenuTooltip {
    private static final int MARGIN = 8;
    private static final int PADDING = 12;
    private static final int LINE_HEIGHT = MenuFont.LINE_HEIGHT + 2;
    private static final int MAX_LINES = 8;
    /**
     * The keys are weak, so widgets can still be collected; the map exists only so that set can
     * skip rebuilding an unchanged tooltip.
     */
    private static final WeakHashMap<AbstractWidget, String> MESSAGES = new WeakHashMap<>();

    public record Bounds(int x, int y, int width, int height) {}

    private MenuTooltip() {}

    public static boolean applies(Class<? extends Screen> type) {
        return RenteNixScreen.class.isAssignableFrom(type) || ConnectScreen.class.isAssignableFrom(type);
    }

    /** Presents distinct full text, including names made ambiguous only by truncation. */
    static String clipped(String full, String rendered) {
        // Returns null when nothing was cut, so set clears the tooltip; otherwise it returns the
        // full text.
        return full.equals(rendered) ? null : full;
    }

    static void set(AbstractWidget widget, String message) {
        // If the text matches the last call, including null meaning none, the method returns
        // without touching the widget.
        if (Objects.equals(MESSAGES.get(widget), message)) return;
        if (message == null) {
            MESSAGES.remove(widget);
            widget.setTooltip(null);
        } else {
            MESSAGES.put(widget, message);
            widget.setTooltip(Tooltip.create(Theme.component(message)));
        }
    }

    public static void defer(GuiGraphicsExtractor graphics, Component message,
                             ClientTooltipPositioner positioner, int mouseX, int mouseY, boolean focused) {
        // Blank text stores nothing and leaves any tooltip already stored in place.
        if (message.getString().isBlank()) return;
        MenuTooltipLayer deferred = (MenuTooltipLayer) graphics;
        // An unfocused tooltip is stored only if none is stored yet, while a focused one always
        // replaces the stored one.
        if (deferred.rentenix$getTooltip() == null || focused) {
            deferred.rentenix$setTooltip(() -> draw(graphics, message, positioner, mouseX, mouseY));
        }
    }

    static int wrapWidth(int screenWidth) {
        // The width is 280 at most, otherwise the screen width minus 16 of margin and 24 of
        // padding, and never below 1. For example, a width of 200 gives 160.
        return Math.max(1, Math.min(280, screenWidth - MARGIN * 2 - PADDING * 2));
    }

    static int lineLimit(int screenHeight) {
        // Counts the lines that fit inside the margins and padding. The +4 offsets the final
        // line's missing gap in the height formula. For example, a height of 120 gives 84 / 18 = 4
        // lines, and the result is held between 1 and 8.
        return Math.max(1, Math.min(MAX_LINES, (screenHeight - MARGIN * 2 - PADDING * 2 + 4) / LINE_HEIGHT));
    }

    static Bounds bounds(int screenWidth, int screenHeight, int requestedX, int requestedY,
                         int width, int height) {
        // Margins shrink on tiny screens, the box shrinks to fit inside them, and the position is
        // clamped so the box stays within them. For example, with a screen 100 wide, a box 90 wide
        // and a requested x of 50: the margin is 8, the width is clamped to 84, and x is clamped
        // to 8.
        int horizontalMargin = Math.min(MARGIN, Math.max(0, (screenWidth - 1) / 2));
        int verticalMargin = Math.min(MARGIN, Math.max(0, (screenHeight - 1) / 2));
        int boundedWidth = Math.clamp(width, 1, Math.max(1, screenWidth - horizontalMargin * 2));
        int boundedHeight = Math.clamp(height, 1, Math.max(1, screenHeight - verticalMargin * 2));
        int x = Math.clamp(requestedX, horizontalMargin, Math.max(horizontalMargin, screenWidth - horizontalMargin - boundedWidth));
        int y = Math.clamp(requestedY, verticalMargin, Math.max(verticalMargin, screenHeight - verticalMargin - boundedHeight));
        return new Bounds(x, y, boundedWidth, boundedHeight);
    }

    private static String plain(FormattedCharSequence line) {
        StringBuilder text = new StringBuilder();
        // Joins the line's code points and drops their styling, so Theme can measure and draw the
        // line as plain text.
        line.accept((index, style, codepoint) -> {
            text.appendCodePoint(codepoint);
            return true;
        });
        return text.toString();
    }

    private static void draw(GuiGraphicsExtractor graphics, Component message,
                             ClientTooltipPositioner positioner, int mouseX, int mouseY) {
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        // A GUI of zero size draws nothing.
        if (screenWidth <= 0 || screenHeight <= 0) return;
        Font font = Minecraft.getInstance().font;
        int wrapWidth = wrapWidth(screenWidth);
        int maximumLines = lineLimit(screenHeight);
        // Any styling in the message is dropped; only its string is themed again and split at the
        // wrap width.
        List<FormattedCharSequence> source = font.split(Theme.component(message.getString()), wrapWidth);
        if (source.isEmpty()) return;
        ArrayList<String> lines = new ArrayList<>();
        int textWidth = 0;
        for (int i = 0; i < Math.min(maximumLines, source.size()); i++) {
            String line = plain(source.get(i));
            // When lines are cut off, the last kept line gets an ellipsis and is fitted to the
            // wrap width again.
            if (i == maximumLines - 1 && source.size() > maximumLines) line = Theme.fit(line + "…", wrapWidth);
            lines.add(line);
            textWidth = Math.max(textWidth, Theme.measure(line));
        }
        // Each line takes 18, less 4 for the final line, plus 12 of padding on each side; three
        // lines give 54 - 4 + 24 = 74.
        int height = lines.size() * LINE_HEIGHT - 4 + PADDING * 2;
        Vector2ic requested = positioner.positionTooltip(screenWidth, screenHeight, mouseX, mouseY,
            textWidth + PADDING * 2, height);
        // The positioner's placement is clamped again here, so a box placed partly off screen is
        // pulled back inside the margins.
        Bounds box = bounds(screenWidth, screenHeight, requested.x(), requested.y(), textWidth + PADDING * 2, height);
        // Draws a shadow 3 lower, then the outline, then the background inset by one; the text is
        // clipped to that inner area.
        Theme.round(graphics, box.x(), box.y() + 3, box.width(), box.height(), 8, 0x20122A39);
        Theme.round(graphics, box.x(), box.y(), box.width(), box.height(), 8, Theme.LINE);
        Theme.round(graphics, box.x() + 1, box.y() + 1, box.width() - 2, box.height() - 2, 7, Theme.BG);
        graphics.enableScissor(box.x() + 1, box.y() + 1, box.x() + box.width() - 1, box.y() + box.height() - 1);
        for (int i = 0; i < lines.size(); i++) {
            Theme.text(graphics, lines.get(i), box.x() + PADDING, box.y() + PADDING + i * LINE_HEIGHT, Theme.TEXT);
        }
        graphics.disableScissor();
    }
}
