// Stand-in for Minecraft 26.2's TranslatableContents: only the members RenteNix calls.
package net.minecraft.network.chat.contents;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.minecraft.network.chat.ComponentContents;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public record TranslatableContents(String getKey, Object[] getArgs) implements ComponentContents {
    /** The game's English text for the keys the stand-in uses; an unknown key reads as itself. */
    private static final Map<String, String> ENGLISH = load();

    private static Map<String, String> load() {
        try (var reader = new InputStreamReader(TranslatableContents.class.getResourceAsStream("/assets/minecraft/lang/en_us.json"),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
        } catch (Exception missing) {
            return Map.of();
        }
    }

    @Override public String text() { return ENGLISH.getOrDefault(getKey, getKey); }
}
