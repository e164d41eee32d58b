/*
 * Pins MenuScale's automatic GUI scale, taken from framebuffer and window sizes, its cap on a
 * chosen scale, and how a chosen preference is stored through UiPreferences and kept only after a
 * save.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuScaleTest {
    @Test void automaticScaleFollowsDensityReadabilityAndFit() {
        // The arguments are framebuffer width and height, window width and height, and the
        // preference, where 0 means automatic. A 2560 by 1440 framebuffer in a 1280 by 720 window
        // gives 2, 4K gives 3, 1080p gives 1, and all-zero sizes still give 1.
        assertEquals(2, MenuScale.forDimensions(2560, 1440, 1280, 720, 0));
        assertEquals(3, MenuScale.forDimensions(3840, 2160, 3840, 2160, 0));
        assertEquals(1, MenuScale.forDimensions(1920, 1080, 1920, 1080, 0));
        assertEquals(1, MenuScale.forDimensions(2000, 1150, 2000, 1150, 0));
        assertEquals(1, MenuScale.forDimensions(0, 0, 0, 0, 0));
    }

    @Test void chosenScaleIsLimitedByTheFramebuffer() {
        // A preference of 5 on 1920 by 1080 is capped at 2. A zero window width falls back to 1.
        // maximum ranges from 1 on 320 by 200 up to a ceiling of 8.
        assertEquals(2, MenuScale.forDimensions(1920, 1080, 1920, 1080, 5));
        assertEquals(1, MenuScale.forDimensions(1920, 1080, 1920, 1080, 1));
        assertEquals(1, MenuScale.forDimensions(1920, 1080, 0, 1080, 3));
        assertEquals(1, MenuScale.maximum(320, 200));
        assertEquals(8, MenuScale.maximum(10000, 10000));
    }

    /**
     * configure loads the stored 2, and setPreference persists 3 so a fresh UiPreferences reads it
     * back. An out-of-range 9 throws and leaves 3.
     */
    @Test void preferenceIsSavedAndKeptOnlyWhenSaved(@TempDir Path directory) throws Exception {
        var file = directory.resolve("preferences.json");
        Files.writeString(file, "{\"menuScale\":2}");
        MenuScale.configure(new UiPreferences(file, null));
        assertEquals(2, MenuScale.preference());
        MenuScale.setPreference(3);
        assertEquals(3, MenuScale.preference());
        assertEquals(3, new UiPreferences(file, null).loadMenuScale());
        assertThrows(IllegalArgumentException.class, () -> MenuScale.setPreference(9));
        assertEquals(3, MenuScale.preference());
        // The path lies under a regular file, so saving fails; the preference then reads 0 instead
        // of keeping the unsaved 4.
        MenuScale.configure(new UiPreferences(file.resolve("nested.json"), null));
        MenuScale.setPreference(4);
        assertEquals(0, MenuScale.preference());
    }
}
