/*
 * Covers UiPreferences, which keeps the UI language and menu scale in preferences.json next to the
 * session file. It reads the older config file only while no new file exists, and it turns
 * unsupported or malformed values into defaults.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiPreferencesTest {
    @TempDir Path directory;

    /**
     * The legacy config path; session() places the new preferences file in private/.
     */
    Path config() { return directory.resolve("config/rentenix.json"); }
    Path session() { return directory.resolve("private/session.json"); }

    @Test void savesTheLanguageBesideTheSession() throws Exception {
        var preferences = new UiPreferences(config(), session());
        // The argument is the fallback. With nothing saved, "en" is kept but an unsupported "de"
        // becomes "ru".
        assertEquals("en", preferences.load("en"));
        assertEquals("ru", preferences.load("de"));
        // Saving writes only the new file beside the session, and unsupported languages throw.
        preferences.save("vi");
        assertEquals("vi", preferences.load("en"));
        assertTrue(Files.exists(directory.resolve("private/preferences.json")));
        assertFalse(Files.exists(config()));
        assertThrows(IllegalArgumentException.class, () -> preferences.save("de"));
    }

    /**
     * The legacy file supplies language "en" and scale 5, and reading the scale alone does not
     * create the new file.
     */
    @Test void migratesTheLegacyConfigOnlyWhenNoNewFileExists() throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "{\"language\":\"en\",\"menuScale\":5}");
        var preferences = new UiPreferences(config(), session());
        assertEquals(5, preferences.loadMenuScale());
        assertFalse(Files.exists(directory.resolve("private/preferences.json")));
        assertEquals("en", preferences.load("ru"));
        // After the first language load, edits to the legacy file are ignored: the language stays
        // "en" and the scale 5.
        Files.writeString(config(), "{\"language\":\"vi\",\"menuScale\":2}");
        assertEquals("en", preferences.load("ru"));
        assertEquals(5, preferences.loadMenuScale());
        // A corrupt new file is not replaced by the legacy one; the defaults "ru" and 0 come back.
        Files.writeString(directory.resolve("private/preferences.json"), "{broken");
        assertEquals("ru", preferences.load("ru"));
        assertEquals(0, preferences.loadMenuScale());
    }

    @Test void malformedScalesMeanAutomatic() throws Exception {
        var file = directory.resolve("preferences.json");
        var preferences = new UiPreferences(file, null);
        // A fractional value, an out-of-range 9, a negative value, a string and an object all mean
        // automatic (0), while 4.0 counts as the integer 4.
        for (var value : new String[] {"2.5", "9", "-1", "\"3\"", "{}"}) {
            Files.writeString(file, "{\"menuScale\":" + value + "}");
            assertEquals(0, preferences.loadMenuScale(), value);
        }
        Files.writeString(file, "{\"menuScale\":4.0}");
        assertEquals(4, preferences.loadMenuScale());
    }
}
