package pro.rentenix.client;

/**
 * Computes a popup's screen rectangle and row count from an anchor box, a window size and a
 * requested row count. `of` first shrinks the margins so one padded row always fits, then caps the
 * rows to the window height. It places the popup below the anchor when the whole popup fits there.
 * Otherwise it goes above, shrinking to the rows that fit on that side, and last it falls back to
 * below. The result is clamped inside the margins.
 */
record PopupLayout(int x, int y, int width, int height, int visibleRows) {
  static final int ROW_HEIGHT = 30;
  static final int PADDING = 6;

  private static final int DESIRED_WIDTH = 230;
  private static final int MARGIN = 12;
  private static final int GAP = 4;

  static PopupLayout of(
    int anchorX, int anchorY, int anchorBottom, int windowWidth, int windowHeight, int rows) {
    int minimumHeight = PADDING * 2 + ROW_HEIGHT;
    // One row plus padding is 42 pixels, so a window shorter than that, or with no width, is
    // rejected rather than given a negative size.
    if (windowWidth < 1 || windowHeight < minimumHeight) {
      throw new IllegalArgumentException("Window cannot contain one popup row");
    }
    // The `(windowWidth - 1) / 2` cap keeps the popup at least one pixel wide; for example, a
    // 1-pixel window gets margin 0 and width 1.
    int sideMargin = Math.min(MARGIN, (windowWidth - 1) / 2);
    int verticalMargin = Math.min(MARGIN, (windowHeight - minimumHeight) / 2);
    int width = Math.min(DESIRED_WIDTH, windowWidth - sideMargin * 2);
    int minimumY = verticalMargin;
    int maximumY = windowHeight - verticalMargin;
    int clampedAnchorY = Math.clamp(anchorY, minimumY, maximumY);
    // Taking the larger of top and bottom treats a bottom edge above the top as a zero-height
    // anchor.
    int clampedAnchorBottom = Math.clamp(Math.max(anchorY, anchorBottom), minimumY, maximumY);
    // Example for a 600-high window: the margins are 12, so the space is 576 minus 12 padding,
    // which gives 564 / 30 = 18 rows at most. A request of 0 rows still shows 1.
    int visibleRows = Math.min(Math.max(1, rows), (maximumY - minimumY - PADDING * 2) / ROW_HEIGHT);
    int height = visibleRows * ROW_HEIGHT + PADDING * 2;

    int belowSpace = maximumY - clampedAnchorBottom - GAP;
    int aboveSpace = clampedAnchorY - minimumY - GAP;
    int y;
    if (belowSpace >= height) {
      y = clampedAnchorBottom + GAP;
    } else {
      // Example: anchor top 500 in a 600 window gives aboveSpace 484, so (484 - 12) / 30 = 15 rows
      // fit above.
      int maximumAbove = Math.max(0, (aboveSpace - PADDING * 2) / ROW_HEIGHT);
      int maximumBelow = Math.max(0, (belowSpace - PADDING * 2) / ROW_HEIGHT);
      if (maximumAbove > 0) {
        visibleRows = Math.min(visibleRows, maximumAbove);
        height = visibleRows * ROW_HEIGHT + PADDING * 2;
        y = clampedAnchorY - GAP - height;
      } else if (maximumBelow > 0) {
        visibleRows = Math.min(visibleRows, maximumBelow);
        height = visibleRows * ROW_HEIGHT + PADDING * 2;
        y = clampedAnchorBottom + GAP;
      } else {
        // Neither side holds even one row, so the popup goes above and the clamp below may make it
        // overlap the anchor.
        y = clampedAnchorY - GAP - height;
      }
    }
    int clampedY = Math.clamp(y, minimumY, maximumY - height);
    int x = Math.clamp(anchorX, sideMargin, windowWidth - sideMargin - width);
    return new PopupLayout(x, clampedY, width, height, visibleRows);
  }
}
