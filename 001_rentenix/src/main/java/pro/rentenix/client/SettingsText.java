/*
 * Reads the three settings dictionaries from bundled JSON resources once, during class
 * initialization. A missing or unparsable file makes that initialization fail. text looks up a key
 * in the client's current language, using English when there is no client or the language is not
 * loaded. The key is passed as the fallback value.
 */
package pro.rentenix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Loads the bundled settings dictionaries, one per supported language.
 */
final class SettingsText {
	private static final Map<String, JsonObject> LANGUAGES = new LinkedHashMap<>();

	static {
		for (String language : new String[]{"ru", "en", "vi"}) {
			try (InputStream resource = SettingsText.class.getResourceAsStream("/assets/rentenix/settings/" + language + ".json")) {
				// Thrown inside the try block, so the catch below wraps it like a parse error.
				if (resource == null) throw new IllegalStateException("Missing settings language: " + language);
				LANGUAGES.put(language, JsonParser.parseReader(new InputStreamReader(resource, StandardCharsets.UTF_8)).getAsJsonObject());
			}
			catch (Exception error) {
				throw new ExceptionInInitializerError(error);
			}
		}
	}

	static String text(String key) {
		// Before the client instance exists, English is used.
		return text(key, RenteNixClient.INSTANCE == null ? "en" : RenteNixClient.INSTANCE.language);
	}

	static String text(String key, String language) {
		JsonObject values = LANGUAGES.getOrDefault(language, LANGUAGES.get("en"));
		return ClientApi.string(values, key, key);
	}

	static Set<String> keys(String language) {
		// There is no fallback here: the language must be one of the three loaded codes, or get
		// returns null and keySet throws.
		return LANGUAGES.get(language).keySet();
	}
}
