/*
 * Maps between document and screen coordinates for a scrolled page whose visible band runs from
 * top to bottom. Offsets stay between 0 and the distance the content extends past bottom.
 */
package pro.rentenix.client;

/** Clips scrollable page content and owns its offset arithmetic. */
record PageViewport(int top, int bottom) {
    PageViewport {
        if (bottom <= top) throw new IllegalArgumentException("Empty document viewport");
    }

    int height() { return bottom - top; }

    int maximum(int contentBottom) { return Math.max(0, contentBottom - bottom); }

    int clamp(int offset, int contentBottom) { return Math.clamp(offset, 0, maximum(contentBottom)); }

    int wheel(int offset, double scrollY, int contentBottom) {
        // Each wheel unit moves 40 pixels, and a positive scrollY lowers the offset.
        return clamp(offset - (int) Math.round(scrollY * 40), contentBottom);
    }

    boolean contains(double y) { return y >= top && y < bottom; }

    boolean intersects(int y, int height) { return y + height > top && y < bottom; }

    int screenY(int documentY, int offset) { return documentY - offset; }

    double documentY(double pointerY, int offset) { return pointerY + offset; }

    record Thumb(int y, int height) {}

    Thumb thumb(int offset, int contentBottom) {
        int maximum = maximum(contentBottom);
        // Thumb height is visible height over content height scaled to the track, at least 24, or
        // the full track when nothing scrolls. With top 0, bottom 200 and content 800: the height
        // is 50, and an offset of 300 places the thumb at round(300 * 150 / 600) = 75.
        int height = maximum == 0 ? height() : Math.max(24, height() * height() / Math.max(height(), contentBottom - top));
        int y = top + (maximum == 0 ? 0 : (int) Math.round((double) (Math.clamp(offset, 0, maximum)
            * (height() - height)) / maximum));
        return new Thumb(y, height);
    }

    int offsetAtThumb(int thumbY, int contentBottom) {
        int travel = height() - thumb(0, contentBottom).height();
        // Reverses thumb: in the same example, a thumbY of 75 gives round(75 * 600 / 150) = 300.
        return travel <= 0 ? 0 : clamp((int) Math.round((double) ((thumbY - top) * maximum(contentBottom)) / travel), contentBottom);
    }
}
