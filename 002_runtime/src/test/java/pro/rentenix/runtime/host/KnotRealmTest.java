package pro.rentenix.runtime.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class KnotRealmTest {
	@Test
	void knotAppliesTheModsMixinsInsideARealm(@TempDir Path dir) throws Exception {
		RealmJars.jarOf("net/minecraft/client/Minecraft.class");
		RealmJars.jarOf("net/fabricmc/loader/impl/launch/knot/Knot.class");
		var mods = RealmJars.modsFolder(dir);
		var classpath = RealmJars.classpath();
		var workers = EngineThreadAudit.capture();
		try (var realm = new EngineRealm(classpath)) {
			var game = realm.init(true, new String[] {"--gameDir", dir.resolve("game").toString()}, mods);
			assertTrue(game.loadClass("pro.rentenix.client.LiveIdentity$Access")
				.isAssignableFrom(game.loadClass("net.minecraft.client.Minecraft")));
			// Mixin marks the handlers it merged; GuiMixin's put RenteNixScreen in place of the title screen.
			assertTrue(Arrays.stream(game.loadClass("net.minecraft.client.gui.Gui").getDeclaredMethods())
				.anyMatch(method -> Arrays.toString(method.getDeclaredAnnotations()).contains("pro.rentenix.client.mixin.GuiMixin")));
			var fabric = game.loadClass("net.fabricmc.loader.api.FabricLoader").getMethod("getInstance").invoke(null);
			assertEquals(true, fabric.getClass().getMethod("isModLoaded", String.class).invoke(fabric, "rentenix"));
			// Asks the Knot loader through its findLoadedClassFwd.
			RealmLogging.shutdown(realm, Duration.ofSeconds(5));
			assertTrue(workers.await(realm.bootstrapLoader(), realm.targetLoader(), Duration.ofSeconds(5)).clean());
		}
	}
}
