/*
 * Places the resume and disconnect buttons in a world-screen header. They are right-aligned in the
 * panel with 10-pixel gaps and kept to the right of a 220-pixel brand area. If the labelled
 * buttons don't fit, 32-wide compact buttons are used instead, and these move up to y 6 when even
 * they would overlap the brand.
 */
package pro.rentenix.client;

/** Pure placement policy for world-screen action chrome. */
public record WorldHeaderLayout(WorldHeaderLayout.Action resume, WorldHeaderLayout.Action disconnect, boolean compact) {
    public record Action(int x, int y, int width, int height) {}

    public static WorldHeaderLayout of(
            int screenWidth, int panelX, int panelWidth, int resumeTextWidth, int disconnectTextWidth) {
        int gap = 10;
        int right = panelX + panelWidth - gap;
        int brandRight = panelX + 220;
        // The width is the text plus 24 pixels of padding, with a minimum of 32.
        int resumeWidth = Math.max(32, resumeTextWidth + 24);
        int disconnectWidth = Math.max(32, disconnectTextWidth + 24);
        int available = right - brandRight;
        // With a panel at x 0 and width 600, right is 590 and available is 370. Text widths of 100
        // and 120 give buttons of 124 and 144, which fit, so disconnect goes at x 446 and resume
        // at x 312.
        if (resumeWidth + gap + disconnectWidth <= available) {
            return new WorldHeaderLayout(new Action(
                    right - disconnectWidth - gap - resumeWidth,
                    42,
                    resumeWidth,
                    26), new Action(right - disconnectWidth, 42, disconnectWidth, 26), false);
        }
        int compactWidth = 32;
        int total = compactWidth * 2 + gap;
        int x = right - total;
        int y = 42;
        if (x < brandRight) {
            // This fallback stays at least 6 from the screen edge and at most
            // screenWidth-124-total.
            x = Math.max(6, Math.min(panelX + 10, screenWidth - 124 - total));
            y = 6;
        }
        return new WorldHeaderLayout(new Action(x, y, compactWidth, 26), new Action(x + compactWidth + gap, y, compactWidth, 26), true);
    }
}
