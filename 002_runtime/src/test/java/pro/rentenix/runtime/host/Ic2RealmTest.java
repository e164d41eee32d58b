/*
 * Starts a realm with the mod and the built IC2 jar in its mods folder and checks that a gold
 * cable placed in the world gets its shape from CableShapeCache. Every game type is reached by
 * reflection through the realm's loader, since the test's own loader does not see the realm's
 * classes. The client initialiser of the IC2 entry point runs first, then a block state with west
 * and east connected is put at one position of a level, and the level's shape must be the very
 * object the cache returns.
 */
package pro.rentenix.runtime.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class Ic2RealmTest {
	@Test
	void aCableInTheWorldGetsItsShapeFromTheCache(@TempDir Path dir) throws Exception {
		var ic2 = Path.of("../stubs/ic2/target/ic2.jar");
		// Skipped unless the IC2 jar has been built.
		assumeTrue(Files.isRegularFile(ic2), "built IC2 stand-in");
		var mods = RealmJars.modsFolder(dir, ic2);
		try (var realm = new EngineRealm(RealmJars.classpath())) {
			var game = realm.init(true, new String[] {"--gameDir", dir.resolve("game").toString()}, mods);
			var entry = game.loadClass("local.ic2port.Ic2Blocks");
			// Runs the entry point's client initialiser so its blocks are present in the BLOCK
			// registry before the lookup.
			entry.getMethod("onInitializeClient").invoke(entry.getConstructor().newInstance());
			var identifier = game.loadClass("net.minecraft.resources.Identifier");
			var blocks = game.loadClass("net.minecraft.core.registries.BuiltInRegistries").getField("BLOCK").get(null);
			var cable = blocks.getClass().getMethod("get", identifier).invoke(blocks,
				identifier.getMethod("parse", String.class).invoke(null, "ic2:gold_cable_2"));
			var property = game.loadClass("net.minecraft.world.level.block.state.properties.BooleanProperty").getConstructor(String.class);
			Map<Object, Boolean> connected = new LinkedHashMap<>();
			// Only west and east end in "st", so those two properties are true; the list order
			// down, up, north, south, west, east puts them at indices 4 and 5, giving 16 + 32 =
			// 48.
			for (var side : List.of("down", "up", "north", "south", "west", "east")) connected.put(property.newInstance(side), side.endsWith("st"));
			var block = game.loadClass("net.minecraft.world.level.block.Block");
			var state = game.loadClass("net.minecraft.world.level.block.state.BlockState").getConstructor(block, Map.class).newInstance(cable, connected);
			var pos = game.loadClass("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(0, 64, 0);
			var listener = game.loadClass("net.minecraft.client.multiplayer.ClientPacketListener");
			var level = game.loadClass("net.minecraft.client.multiplayer.ClientLevel").getConstructor(listener, Map.class)
				.newInstance(null, Map.of(pos, state));
			var shape = level.getClass().getMethod("getShape", pos.getClass()).invoke(level, pos);
			// West and east are bits 4 and 5; insulation 2 widens the gold cable to 7 pixels.
			assertSame(game.loadClass("pro.rentenix.geometry.CableShapeCache").getMethod("shape", String.class, int.class, int.class)
				.invoke(null, "gold_cable_2", 2, 48), shape);
			// Shuts down the realm's logging before the realm is closed, giving it up to 5
			// seconds.
			RealmLogging.shutdown(realm, Duration.ofSeconds(5));
		}
	}
}
