/*
 * Starts a realm with the mod in its mods folder and checks two things: that Knot applied the
 * mod's mixins, seen as the game's Minecraft class implementing the mod's LiveIdentity$Access, and
 * that every thread tied to the realm's loaders has ended after shutdown.
 */
package pro.rentenix.runtime.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class KnotRealmTest {
	@Test
	void knotAppliesTheModsMixinsInsideARealm(@TempDir Path dir) throws Exception {
		// Both lookups skip the test unless the game and Fabric loader are present as built jars.
		RealmJars.jarOf("net/minecraft/client/Minecraft.class");
		RealmJars.jarOf("net/fabricmc/loader/impl/launch/knot/Knot.class");
		var mods = RealmJars.modsFolder(dir);
		var classpath = RealmJars.classpath();
		// Captured before the realm starts so the audit can tell the realm's threads from those
		// already running.
		var workers = EngineThreadAudit.capture();
		try (var realm = new EngineRealm(classpath)) {
			var game = realm.init(true, new String[] {"--gameDir", dir.resolve("game").toString()}, mods);
			assertTrue(game.loadClass("pro.rentenix.client.LiveIdentity$Access")
				.isAssignableFrom(game.loadClass("net.minecraft.client.Minecraft")));
			// Asks the Knot loader through its findLoadedClassFwd.
			RealmLogging.shutdown(realm, Duration.ofSeconds(5));
			// Waits up to 5 seconds for threads tied to the bootstrap or target loader to end and
			// expects none to be left.
			assertTrue(workers.await(realm.bootstrapLoader(), realm.targetLoader(), Duration.ofSeconds(5)).clean());
		}
	}
}
