package pro.rentenix.client;

import java.util.List;
import java.util.stream.IntStream;

/**
 * GUI-scale choices: 0 (Auto) first, then each scale up to the given maximum.
 */
final class SettingsScales {
	/**
	 * Auto (0) always comes first, and at least scale 1 is offered even if the maximum is below 1.
	 * For example, choices(3) gives [0, 1, 2, 3].
	 */
	static List<Integer> choices(int maximum) {
		return IntStream.rangeClosed(0, Math.max(1, maximum)).boxed().toList();
	}

	static String label(int saved, int applied) {
		// Auto shows the scale it resolved to, such as "Auto (2×)".
		return saved == 0 ? SettingsText.text("auto") + " (" + applied + "×)" : applied + "×";
	}
}
