/*
 * Tests how ImagePolicy measures headers, sizes previews and reads paths, and how TextureBudget
 * applies its limits and evicts the least recently used images.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImageRulesTest {
    /**
     * Builds a 33-byte header from the eight signature bytes, chunk length 13, IHDR, width and
     * height, with the rest left zero.
     */
    static byte[] png(int width, int height) {
        var header = ByteBuffer.allocate(33).put(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}).putInt(13).put("IHDR".getBytes());
        return header.putInt(width).putInt(height).array();
    }

    @Test void pngHeadersAreMeasuredAndLimited() {
        assertEquals(new ImagePolicy.Size(640, 360), ImagePolicy.dimensions(png(640, 360)));
        assertEquals("invalid_image_dimensions", assertThrows(IllegalArgumentException.class, () -> ImagePolicy.dimensions(png(4097, 1))).getMessage());
        assertEquals("invalid_image_dimensions", assertThrows(IllegalArgumentException.class, () -> ImagePolicy.dimensions(png(0, 1))).getMessage());
        var notPng = png(1, 1);
        notPng[1] = 'X';
        assertEquals("invalid_image", assertThrows(IllegalArgumentException.class, () -> ImagePolicy.dimensions(notPng)).getMessage());
        // 32 bytes is one byte short of the header that png builds.
        assertThrows(IllegalArgumentException.class, () -> ImagePolicy.dimensions(new byte[32]));
        assertEquals(new ImagePolicy.Size(1024, 512), ImagePolicy.preview(4096, 2048));
        // A width of 4096 shrinks to 1024 with the height in proportion but at least 1; 300 by 200
        // is left as is.
        assertEquals(new ImagePolicy.Size(1024, 1), ImagePolicy.preview(4096, 1));
        assertEquals(new ImagePolicy.Size(300, 200), ImagePolicy.preview(300, 200));
        assertTrue(ImagePolicy.exact("/api/avatars/x"));
        assertFalse(ImagePolicy.exact("/api/images/x"));
    }

    @Test void textureBudgetEvictsTheLeastRecentlyUsedUnpinnedImages() {
        var budget = new TextureBudget();
        for (int i = 0; i < 16; i++) assertEquals(List.of(), budget.put("a" + i, 1024, 1024, ""));
        // Sixteen 1024 by 1024 images at four bytes a pixel, 4 MiB each, fill MAX_BYTES exactly.
        assertEquals(TextureBudget.MAX_BYTES, budget.bytes());
        budget.touch("a0");
        // a0 was just touched and a1 is pinned, so a2 is the least recently used image that can be
        // evicted.
        assertEquals(List.of("a2"), budget.put("a16", 1024, 1024, "a1"));
        assertEquals(List.of(), budget.put("a16", 1, 1, ""));
        // Putting a16 again at 1 by 1 replaces its 4 MiB with 4 bytes, giving 15 × 4 MiB + 4.
        assertEquals(15L * 1024 * 1024 * 4 + 4, budget.bytes());
        for (int i = 0; i < 33; i++) budget.put("s" + i, 1, 1, "");
        assertEquals(TextureBudget.MAX_COUNT, budget.size());
        // The pin on a1 held only for that one put, so the small images evict it while the newest,
        // s32, stays.
        assertFalse(budget.contains("a1"));
        assertTrue(budget.contains("s32"));
        budget.remove("s32");
        assertEquals(TextureBudget.MAX_COUNT - 1, budget.size());
        assertThrows(IllegalArgumentException.class, () -> budget.put("big", 4097, 1, ""));
    }
}
