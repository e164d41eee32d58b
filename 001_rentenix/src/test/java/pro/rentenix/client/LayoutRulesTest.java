/*
 * Pins the pure layout arithmetic used by the client screens to exact numbers: scrolling viewports
 * and their thumbs, the chat message window, popup placement, the world header actions, and the
 * settings column and page split.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LayoutRulesTest {
    /**
     * PageViewport(40, 240) spans y 40 to 240, a 200-pixel track. For 800 pixels of content the
     * maximum offset is 800−200 = 600, and the thumb is 200·200/800 = 50 long at 40 + 300·150/600
     * = 115. offsetAtThumb inverts this and clamps 1000 to 600. With 5000 pixels of content the
     * thumb would be 8, so it is raised to 24. Content that fits gives a full-length thumb. One
     * wheel notch moves 40 pixels, clamped at 0. A zero-height viewport is rejected.
     */
    @Test void viewportThumbAndOffsetAreInverse() {
        var viewport = new PageViewport(40, 240);
        int content = 40 + 800;
        assertEquals(600, viewport.maximum(content));
        assertEquals(new PageViewport.Thumb(115, 50), viewport.thumb(300, content));
        assertEquals(300, viewport.offsetAtThumb(115, content));
        assertEquals(600, viewport.offsetAtThumb(1000, content));
        assertEquals(new PageViewport.Thumb(40, 24), new PageViewport(40, 240).thumb(0, 40 + 5000));
        assertEquals(new PageViewport.Thumb(40, 200), viewport.thumb(50, 200));
        assertEquals(60, viewport.wheel(100, 1, content));
        assertEquals(0, viewport.wheel(20, 1, content));
        assertThrows(IllegalArgumentException.class, () -> new PageViewport(10, 10));
    }

    /**
     * The window takes row heights, a view height and an offset from the newest row. Five rows of
     * 100 at offset 0 show rows 3 to 5, and the maximum offset is 500−200 = 300. Offset 150 shows
     * rows 1 to 4 shifted by −50, and 999 clamps to 300. A single 50-pixel row is drawn at 150,
     * the bottom of the view. Zero heights and overflowing sums throw.
     */
    @Test void messageWindowShowsTheRowsAtTheOffsetFromTheNewest() {
        var heights = List.of(100, 100, 100, 100, 100);
        assertEquals(new MessageWindow(3, 5, 0, 300), MessageWindow.of(heights, 200, 0));
        assertEquals(new MessageWindow(1, 4, -50, 300), MessageWindow.of(heights, 200, 150));
        assertEquals(new MessageWindow(0, 2, 0, 300), MessageWindow.of(heights, 200, 999));
        assertEquals(new MessageWindow(0, 1, 150, 0), MessageWindow.of(List.of(50), 200, 10));
        assertThrows(IllegalArgumentException.class, () -> MessageWindow.of(List.of(10, 0), 200, 0));
        assertThrows(IllegalArgumentException.class, () -> MessageWindow.of(List.of(Integer.MAX_VALUE, 1), 200, 0));
    }

    @Test void popupOpensBelowOrFlipsAboveTheAnchor() {
        // A 7-row popup is 222 tall, which fits 30 per row plus 12, since 4 rows give 132. Below
        // an anchor ending at 78 it opens at 82. Near the bottom it flips above: 350−4−222 = 124.
        assertEquals(new PopupLayout(100, 82, 230, 222, 7), PopupLayout.of(100, 50, 78, 800, 400, 7));
        assertEquals(new PopupLayout(100, 124, 230, 222, 7), PopupLayout.of(100, 350, 378, 800, 400, 7));
        // At x 700 it is pulled left to 558 to fit the 800-wide screen, and only 4 of 20 rows fit
        // above the anchor: 160−4−132 = 24.
        assertEquals(new PopupLayout(558, 24, 230, 132, 4), PopupLayout.of(700, 160, 188, 800, 400, 20));
        assertThrows(IllegalArgumentException.class, () -> PopupLayout.of(0, 0, 0, 800, 41, 1));
    }

    /**
     * At 1280 wide each action is 24 wider than its label width (60 to 84, 80 to 104). At 400 both
     * shrink to 32-pixel icons and the flag turns true. At 300 the resume action moves up to y 6.
     */
    @Test void worldActionsShrinkToIconsThenMoveIntoTheTitleBar() {
        var wide = WorldHeaderLayout.of(1280, 70, 1140, 60, 80);
        assertEquals(new WorldHeaderLayout(new WorldHeaderLayout.Action(1002, 42, 84, 26), new WorldHeaderLayout.Action(1096, 42, 104, 26), false), wide);
        var compact = WorldHeaderLayout.of(400, 24, 352, 200, 200);
        assertEquals(new WorldHeaderLayout(new WorldHeaderLayout.Action(292, 42, 32, 26), new WorldHeaderLayout.Action(334, 42, 32, 26), true), compact);
        assertEquals(new WorldHeaderLayout.Action(34, 6, 32, 26), WorldHeaderLayout.of(300, 24, 252, 200, 200).resume());
    }

    @Test void settingsRowsSplitIntoColumnsAndPages() {
        // 11 rows in a 700 by 300 panel give 2 columns of 4 rows, 8 rows per page, 2 pages and
        // columns 339 wide. An empty list still yields one page. Scale choices always include 0
        // (automatic) and 1.
        assertEquals(new GameSettingsPanel.Layout(2, 4, 8, 2, 339), GameSettingsPanel.layout(700, 300, 11));
        assertEquals(new GameSettingsPanel.Layout(1, 1, 1, 1, 500), GameSettingsPanel.layout(500, 10, 0));
        assertEquals(List.of(0, 1, 2, 3), SettingsScales.choices(3));
        assertEquals(List.of(0, 1), SettingsScales.choices(0));
    }
}
