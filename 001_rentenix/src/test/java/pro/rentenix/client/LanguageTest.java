/*
 * Checks the translation tables bundled under /assets/rentenix and the lookup rules built on them.
 * The lang and settings folders must hold the same keys in ru, en and vi, with no blank values.
 * Theme.connectionText and SettingsText.text each have their own fallback when a language is
 * unknown or a key is missing.
 */
package pro.rentenix.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;

import org.junit.jupiter.api.Test;

class LanguageTest {
    static JsonObject table(String folder, String language) throws Exception {
        // If the resource is missing, the stream is null and the reader constructor throws, so the
        // test fails instead of reading an empty table.
        try (var in = LanguageTest.class.getResourceAsStream("/assets/rentenix/" + folder + "/" + language + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test void everyLanguageNamesTheSameKeys() throws Exception {
        for (var folder : new String[] {"lang", "settings"}) {
            // The Russian table is the reference key set, and English and Vietnamese are compared
            // against it.
            var keys = table(folder, "ru").keySet();
            for (var language : new String[] {"en", "vi"}) {
                var other = table(folder, language);
                assertEquals(keys, other.keySet(), folder + "/" + language);
                // getAsString throws on objects and arrays, so every value must also be a plain
                // string.
                other.entrySet().forEach(entry -> assertFalse(entry.getValue().getAsString().isBlank(), entry.getKey()));
            }
        }
        assertEquals(SettingsText.keys("ru"), SettingsText.keys("vi"));
    }

    /**
     * Only a bare translatable key is translated. A key with arguments, with an appended sibling,
     * or given as a literal comes back as plain text. An unsupported language such as "de" gets
     * the Russian wording.
     */
    @Test void bareConnectionKeysAreShownInTheSessionLanguage() {
        assertEquals("Joining world…", Theme.connectionText(Component.translatable("connect.joining"), "en"));
        assertEquals("Вход в мир…", Theme.connectionText(Component.translatable("connect.joining"), "de"));
        assertEquals("Hủy", Theme.connectionText(Component.translatable("gui.cancel"), "vi"));
        assertEquals("connect.joining", Theme.connectionText(Component.translatable("connect.joining", "x"), "en"));
        assertEquals("connect.joining!", Theme.connectionText(Component.translatable("connect.joining").append(Component.literal("!")), "en"));
        assertEquals("connect.joining", Theme.connectionText(Component.literal("connect.joining"), "en"));
    }

    /**
     * A label counts as missing when the lookup returns the key itself, so every audio channel and
     * particle setting must have a Vietnamese entry.
     */
    @Test void everyAudioChannelAndParticleChoiceHasALabel() {
        for (var source : GameSettingsPanel.audioChannels())
            assertNotEquals("sound." + source.getName(), SettingsText.text("sound." + source.getName(), "vi"));
        for (var status : ParticleStatus.values())
            assertNotEquals("particles." + status.name().toLowerCase(), SettingsText.text("particles." + status.name().toLowerCase(), "vi"));
    }

    /**
     * SettingsText falls back from an unknown language to English and from a missing key to the
     * key itself. SettingsScales.label shows 0 as "Auto" with the effective scale in brackets.
     */
    @Test void settingsTextFallsBackToEnglishThenTheKey() {
        assertEquals("Auto", SettingsText.text("auto", "de"));
        assertEquals("Tự động", SettingsText.text("auto", "vi"));
        assertEquals("key.f5", SettingsText.text("key.f5", "ru"));
        assertEquals("Auto (2×)", SettingsScales.label(0, 2));
        assertEquals("3×", SettingsScales.label(3, 3));
    }
}
