/*
 * Picks which message rows to draw for a viewport scrolled up from the bottom by a pixel offset.
 * Every height must be positive and their sum must fit in an int. The offset is clamped between 0
 * and the total height minus the viewport height.
 */
package pro.rentenix.client;

import java.util.List;

/** Converts a global transcript pixel offset into the exact row range to render. */
record MessageWindow(int startIndex, int endIndex, int topOffset, int maxOffset) {
    static MessageWindow of(List<Integer> heights, int viewportHeight, int offsetFromBottom) {
        int total = 0;
        for (Integer height : heights) {
            if (height == null || height < 1) throw new IllegalArgumentException("Message rows must have positive heights");
            try {
                total = Math.addExact(total, height);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException("Message history exceeds coordinate range", overflow);
            }
        }
        int viewport = Math.max(0, viewportHeight);
        int maximum = Math.max(0, total - viewport);
        int offset = Math.clamp(offsetFromBottom, 0, maximum);
        // y is where the first row's top lands. Rows ending at or above the viewport top are
        // skipped, then rows are taken until the viewport is full. For heights 10, 10, 10 with a
        // viewport of 15 and an offset of 0: y = -15, row 0 is skipped, and the result is start 1,
        // end 3 (exclusive) and top -5.
        int y = viewport - total + offset;
        int start = 0;
        while (start < heights.size() && y + heights.get(start) <= 0) y += heights.get(start++);
        int end = start;
        int bottom = y;
        while (end < heights.size() && bottom < viewport) bottom += heights.get(end++);
        return new MessageWindow(start, end, y, maximum);
    }
}
