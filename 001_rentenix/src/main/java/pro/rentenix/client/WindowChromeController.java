/*
 * Tracks one mouse gesture at a time that moves or resizes the window. press records the starting
 * bounds, the pointer position and which edges were hit. Each drag call then applies the pointer
 * offset to those fixed starting bounds, and release, tick or cancel ends the gesture. All window
 * access goes through Host in screen coordinates. A header double click toggles maximize, and
 * dragging the header of a maximized window first restores it, then places it so the pointer keeps
 * its relative spot.
 */
package pro.rentenix.client;

final class WindowChromeController {
    /**
     * MIN_WIDTH and MIN_HEIGHT are the resize floor, EDGE is the width of the edge band in pixels,
     * and HEADER is the header height in GUI units.
     */
    static final int MIN_WIDTH = 800, MIN_HEIGHT = 600, EDGE = 5, HEADER = 80;
    /**
     * These are bit flags that edges() combines; a corner sets two of them, for example LEFT|TOP
     * is 5.
     */
    static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8;

    record Bounds(int x, int y, int width, int height) {}
    record Pointer(double x, double y) {}

    interface Host {
        boolean movable(); boolean fullscreen(); boolean maximized(); boolean focused(); boolean leftPressed();
        Bounds bounds(); Pointer pointer(); Bounds workArea(Pointer pointer);
        void position(int x, int y); void size(int width, int height); void maximize(); void restore(); void leaveFullscreen(); void minimize(); void close();
    }

    private final Host host;
    /**
     * initial and origin hold the window bounds and the pointer position at gesture start, and
     * both are reset after a restore. previousHeaderClick remembers the last header press for
     * double-click detection. edges stores the hit flags, where 0 means a move.
     */
    private Bounds initial; private Pointer origin; private Pointer previousHeaderClick; private int edges;
    /**
     * anchorX is the pointer's fraction across the window width. anchorY is its pixel offset below
     * the top, clamped to the header height.
     */
    private boolean dragging, restoreOnDrag, waitingRestore; private double anchorX, anchorY;

    WindowChromeController(Host host) { this.host = host; }
    boolean dragging() { return dragging; }

    /**
     * x and y are GUI coordinates relative to the window. With a width of 800, x=797 returns RIGHT
     * because 797 >= 795. When the window is narrower than 2*EDGE, LEFT and TOP win over RIGHT and
     * BOTTOM.
     */
    static int edges(double x, double y, int width, int height) {
        if (x < 0 || y < 0 || x >= width || y >= height) return 0;
        return (x < EDGE ? LEFT : x >= width - EDGE ? RIGHT : 0) | (y < EDGE ? TOP : y >= height - EDGE ? BOTTOM : 0);
    }

    boolean press(double x, double y, int button, boolean twice, int width, int height, boolean headerAllowed) {
        // Any press that is rejected also forgets the last header click, so a double click cannot
        // span that press.
        if (button != 0 || !host.movable() || host.fullscreen()) { previousHeaderClick = null; return false; }
        // A maximized window ignores its edges, so a press can only start a header drag or
        // complete a double click.
        int hit = host.maximized() ? 0 : edges(x, y, width, height);
        if (hit == 0 && (!headerAllowed || y < 0 || y >= HEADER)) { previousHeaderClick = null; return false; }
        var pointer = host.pointer();
        // A double click needs the caller's twice flag and an earlier header press within EDGE (5)
        // screen pixels of this one.
        if (hit == 0 && twice && previousHeaderClick != null && Math.hypot(pointer.x() - previousHeaderClick.x(), pointer.y() - previousHeaderClick.y()) <= EDGE) {
            zoom();
            return true;
        }
        previousHeaderClick = hit == 0 ? pointer : null;
        initial = host.bounds(); origin = pointer; edges = hit; dragging = true; waitingRestore = false;
        restoreOnDrag = hit == 0 && host.maximized();
        // header height converted from GUI units to window pixels
        double headerWindowUnits = initial.height() * HEADER / (double) Math.max(1, height);
        // A pointer at 300 in a 1200-wide window at x 0 gives an anchorX of 0.25.
        anchorX = Math.clamp((origin.x() - initial.x()) / Math.max(1, initial.width()), 0, 1);
        anchorY = Math.clamp(origin.y() - initial.y(), 0, headerWindowUnits);
        return true;
    }

    boolean drag() {
        if (!dragging) return false;
        // Losing focus, releasing the button without a release event, or entering fullscreen all
        // end the gesture.
        if (!host.focused() || !host.leftPressed() || host.fullscreen()) { cancel(); return false; }
        var pointer = host.pointer();
        // Moving 3 pixels or more means this press no longer counts toward a double click.
        if (Math.hypot(pointer.x() - origin.x(), pointer.y() - origin.y()) >= 3.0) previousHeaderClick = null;
        if (restoreOnDrag) {
            // The window stays maximized until the pointer moves 3 pixels on some axis, so a plain
            // click or double click does not restore it.
            if (Math.abs(pointer.x() - origin.x()) < 3.0 && Math.abs(pointer.y() - origin.y()) < 3.0) return true;
            host.restore(); restoreOnDrag = false; waitingRestore = true;
        }
        if (waitingRestore) {
            // Keeps returning true until the host stops reporting maximized, and only then reads
            // the restored size.
            if (host.maximized()) return true;
            var restored = host.bounds();
            // The restored window is placed so the pointer keeps its anchor. For example, with a
            // width of 1000, anchorX 0.25 and the pointer at x 1500, x becomes 1250 before
            // clamping.
            initial = placed(new Bounds((int) Math.round(pointer.x() - anchorX * restored.width()), (int) Math.round(pointer.y() - anchorY), restored.width(), restored.height()), host.workArea(pointer));
            // origin is reset here, so later offsets are measured from the restored placement.
            host.position(initial.x(), initial.y()); origin = pointer; waitingRestore = false;
        }
        // Offsets are always taken from origin rather than the previous frame, so rounding does
        // not build up.
        int dx = (int) Math.round(pointer.x() - origin.x()), dy = (int) Math.round(pointer.y() - origin.y());
        if (edges == 0) {
            var moved = placed(new Bounds(initial.x() + dx, initial.y() + dy, initial.width(), initial.height()), host.workArea(pointer));
            host.position(moved.x(), moved.y());
        } else {
            var resized = resize(initial, edges, dx, dy);
            // The window is repositioned only when the left or top edge moved.
            if (resized.x() != initial.x() || resized.y() != initial.y()) host.position(resized.x(), resized.y());
            host.size(resized.width(), resized.height());
        }
        return true;
    }

    /**
     * Dragging LEFT from x 100 with width 900 and dx 200 gives x = min(300, 200) = 200 and width
     * 800, so the right edge stays at 1000. RIGHT and BOTTOM only clamp the new size to the
     * minimum.
     */
    static Bounds resize(Bounds from, int edges, int dx, int dy) {
        int x = from.x(), y = from.y(), width = from.width(), height = from.height();
        if ((edges & LEFT) != 0) { x = Math.min(from.x() + dx, from.x() + from.width() - MIN_WIDTH); width = from.x() + from.width() - x; }
        else if ((edges & RIGHT) != 0) width = Math.max(MIN_WIDTH, width + dx);
        if ((edges & TOP) != 0) { y = Math.min(from.y() + dy, from.y() + from.height() - MIN_HEIGHT); height = from.y() + from.height() - y; }
        else if ((edges & BOTTOM) != 0) height = Math.max(MIN_HEIGHT, height + dy);
        return new Bounds(x, y, width, height);
    }

    /** Keeps part of the window reachable inside the work area. */
    private static Bounds placed(Bounds bounds, Bounds area) {
        if (area == null) return bounds;
        // At least 80 pixels of the window stay inside the area horizontally. The top edge stays
        // within the area and at least 32 pixels above its bottom. The Math.max keeps the bounds
        // ordered when the area is shorter than 32 pixels.
        int x = Math.clamp(bounds.x(), area.x() - bounds.width() + 80, area.x() + area.width() - 80);
        int y = Math.clamp(bounds.y(), area.y(), Math.max(area.y(), area.y() + area.height() - 32));
        return new Bounds(x, y, bounds.width(), bounds.height());
    }
    /**
     * A per-tick check that ends the drag if focus, the left button or windowed mode is lost while
     * no drag event arrives.
     */
    void tick() { if (dragging && (!host.focused() || !host.leftPressed() || host.fullscreen())) cancel(); }
    /**
     * Only a left-button release ends the gesture; previousHeaderClick survives so a following
     * click can still count as a double click.
     */
    void release(int button) { if (button == 0) stopDrag(); }
    private void stopDrag() { dragging = false; restoreOnDrag = false; waitingRestore = false; }
    void cancel() { stopDrag(); previousHeaderClick = null; }
    /**
     * Fullscreen is checked first, so zoom leaves fullscreen instead of changing the maximized
     * state.
     */
    void zoom() { cancel(); if (host.fullscreen()) host.leaveFullscreen(); else if (host.maximized()) host.restore(); else host.maximize(); }
    void minimize() { cancel(); host.minimize(); }
    void close() { cancel(); host.close(); }
    boolean canResize() { return host.movable() && !host.fullscreen() && !host.maximized(); }
    boolean restoredIcon() { return host.fullscreen() || host.maximized(); }
}
