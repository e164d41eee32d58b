/*
 * Drives WindowChromeController through a fake Host at GUI scale 1. Header drags move the window
 * but keep part of it inside a fixed 1920 by 1080 work area, and edge drags resize down to an 800
 * by 600 minimum. Presses outside the chrome are ignored, a double click zooms, and dragging a
 * maximized window restores it. The controller reads the host's pointer and button state on each
 * drag or tick, so tests move the pointer first and then call drag().
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;
import static pro.rentenix.client.WindowChromeController.*;

import org.junit.jupiter.api.Test;

class WindowChromeControllerTest {
    /** A window in screen pixels whose GUI is the same size (scale 1). */
    static final class Window implements WindowChromeController.Host {
        boolean movable = true, fullscreen, maximized, focused = true, left = true;
        Bounds bounds = new Bounds(100, 100, 1000, 700), restored = bounds;
        Pointer pointer = new Pointer(0, 0);
        int leftFullscreen;

        public boolean movable() { return movable; }
        public boolean fullscreen() { return fullscreen; }
        public boolean maximized() { return maximized; }
        public boolean focused() { return focused; }
        public boolean leftPressed() { return left; }
        public Bounds bounds() { return bounds; }
        public Pointer pointer() { return pointer; }
        public Bounds workArea(Pointer at) { return new Bounds(0, 0, 1920, 1080); }
        public void position(int x, int y) { bounds = new Bounds(x, y, bounds.width(), bounds.height()); }
        public void size(int width, int height) { bounds = new Bounds(bounds.x(), bounds.y(), width, height); }
        public void maximize() { maximized = true; restored = bounds; bounds = new Bounds(0, 0, 1920, 1080); }
        public void restore() { maximized = false; bounds = restored; }
        public void leaveFullscreen() { leftFullscreen++; }
        public void minimize() {}
        public void close() {}
    }

    final Window window = new Window();
    final WindowChromeController chrome = new WindowChromeController(window);

    /**
     * Puts the screen pointer at the window origin plus the GUI point, which is valid only at
     * scale 1, then presses button 0 with the window's current size.
     */
    boolean press(double guiX, double guiY, boolean twice) {
        window.pointer = new Pointer(window.bounds.x() + guiX, window.bounds.y() + guiY);
        return chrome.press(guiX, guiY, 0, twice, window.bounds.width(), window.bounds.height(), true);
    }

    void moveTo(double x, double y) { window.pointer = new Pointer(x, y); }

    @Test void headerDragMovesTheWindowInsideTheWorkArea() {
        // The press lands at screen (400, 120), and moving to (450, 170) shifts the window by 50
        // on each axis.
        assertTrue(press(300, 20, false));
        moveTo(450, 170);
        assertTrue(chrome.drag());
        assertEquals(new Bounds(150, 150, 1000, 700), window.bounds);
        moveTo(-5000, -5000);
        chrome.drag();
        // Pulled far out, the window keeps 80 pixels visible on the left (x = 80−1000) and its top
        // at 0.
        assertEquals(new Bounds(80 - 1000, 0, 1000, 700), window.bounds);
        moveTo(5000, 5000);
        chrome.drag();
        // To the bottom right it keeps 80 pixels across and 32 down inside the 1920 by 1080 area.
        assertEquals(new Bounds(1920 - 80, 1080 - 32, 1000, 700), window.bounds);
        chrome.release(0);
        assertFalse(chrome.drag());
    }

    @Test void edgesResizeDownToTheMinimumSize() {
        // edges takes a GUI point and the window size. The band reaches at least 3 pixels in from
        // the right and 5 from the bottom, and x = 800 is outside the window.
        assertEquals(LEFT | TOP, WindowChromeController.edges(0, 0, 800, 600));
        assertEquals(RIGHT | BOTTOM, WindowChromeController.edges(797, 595, 800, 600));
        assertEquals(0, WindowChromeController.edges(800, 10, 800, 600));
        assertTrue(press(2, 300, false));
        moveTo(window.pointer.x() + 500, window.pointer.y() + 50);
        chrome.drag();
        // Dragging the left edge 500 pixels right stops at width 800, so x moves only to 100 + 200
        // = 300.
        assertEquals(new Bounds(300, 100, 800, 700), window.bounds);
        assertEquals(new Bounds(100, 100, 800, 600), WindowChromeController.resize(new Bounds(100, 100, 1000, 700), RIGHT | BOTTOM, -500, -500));
        // Negative deltas on LEFT | TOP grow the window and move its origin, while shrinking past
        // the minimum clamps to 800 by 600.
        assertEquals(new Bounds(50, 0, 1050, 800), WindowChromeController.resize(new Bounds(100, 100, 1000, 700), LEFT | TOP, -50, -100));
    }

    @Test void pressesOutsideTheChromeAreIgnored() {
        // A non-zero button, y at HEADER, a false last flag, fullscreen and an immovable window
        // each cause the press to be refused.
        assertFalse(chrome.press(300, 20, 1, false, 1000, 700, true));
        assertFalse(press(300, HEADER, false));
        assertFalse(chrome.press(300, 20, 0, false, 1000, 700, false));
        window.fullscreen = true;
        assertFalse(press(300, 20, false));
        window.fullscreen = false;
        window.movable = false;
        assertFalse(press(2, 300, false));
        assertFalse(chrome.canResize());
    }

    @Test void doubleClickOnTheHeaderZoomsAndDragRestores() {
        press(300, 20, false);
        chrome.release(0);
        // The second press is a few pixels from the first and flagged as a double click; it
        // maximizes without starting a drag.
        assertTrue(press(302, 21, true));
        assertTrue(window.maximized);
        assertFalse(chrome.dragging());
        assertTrue(chrome.restoredIcon());
        assertFalse(press(2, 300, false));
        // While maximized, edge presses are refused but header drags are kept. A 2 by 1 pointer
        // move does not restore the window.
        assertTrue(press(960, 40, false));
        moveTo(962, 41);
        chrome.drag();
        assertTrue(window.maximized);
        moveTo(1000, 60);
        chrome.drag();
        assertFalse(window.maximized);
        // Restoring keeps the pointer at the same relative spot: 960 of 1920 is halfway, so x =
        // 1000 − 500 = 500, and y = 60 − 40 = 20.
        assertEquals(new Bounds(500, 20, 1000, 700), window.bounds);
        window.left = false;
        // tick sees the button released and ends the drag; zoom while fullscreen calls
        // leaveFullscreen once.
        chrome.tick();
        assertFalse(chrome.dragging());
        window.fullscreen = true;
        chrome.zoom();
        assertEquals(1, window.leftFullscreen);
    }
}
