/*
 * Checks EnginePlan's JSON round trip, its classpath cleanup, the window-size rewrite of its game
 * arguments and parse's rejection of bad plans, all on one fixed plan. The plan lists the same jar
 * twice, once through lib/.., and carries both a width and height and the fullscreen flag among
 * its arguments.
 */
package pro.rentenix.runtime.host;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EnginePlanTest {
	/**
	 * The second path normalises to the first, so only two classpath entries are expected to
	 * remain.
	 */
	private final EnginePlan plan = new EnginePlan(3, List.of(Path.of("lib/a.jar"), Path.of("lib/../lib/a.jar"), Path.of("b.jar")),
		Path.of("mods"), Path.of("game"), List.of("--demo", "--width", "800", "--fullscreen", "--height", "600"));

	@Test
	void jsonRoundTripsAndDropsDuplicateClasspathEntries() throws IOException {
		// Entries are made absolute and the duplicate lib/a.jar is dropped, keeping first-seen
		// order.
		assertEquals(List.of(Path.of("lib/a.jar").toAbsolutePath(), Path.of("b.jar").toAbsolutePath()), plan.classpath());
		assertEquals(plan, EnginePlan.parse(plan.json()));
	}

	@Test
	void withWindowSizeReplacesTheOldSize() {
		// The old --width 800, --height 600 and --fullscreen are removed and the new size is
		// appended after the remaining --demo.
		assertEquals(List.of("--demo", "--width", "1920", "--height", "1080"), plan.withWindowSize(1920, 1080, false).arguments());
		assertEquals("--fullscreen", plan.withWindowSize(640, 480, true).arguments().getLast());
		// A zero width is refused.
		assertThrows(IllegalArgumentException.class, () -> plan.withWindowSize(0, 480, false));
	}

	@Test
	void parseRefusesOtherProtocolsAndBrokenPlans() {
		// Both an integer and a fractional protocol number other than the one json() writes are
		// refused.
		for (var protocol : new Number[] {2, 1.5}) {
			var json = plan.json();
			json.addProperty("protocol", protocol);
			assertThrows(IOException.class, () -> EnginePlan.parse(json), protocol.toString());
		}
		var json = plan.json();
		json.remove("classpath");
		assertThrows(IOException.class, () -> EnginePlan.parse(json));
	}
}
