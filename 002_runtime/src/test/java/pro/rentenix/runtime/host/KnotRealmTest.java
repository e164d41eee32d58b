package pro.rentenix.runtime.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class KnotRealmTest {
	/** The jar on the test class path that holds the resource; the test is skipped when it is a folder. */
	private static Path jarOf(String resource) {
		var url = ClassLoader.getSystemResource(resource);
		assumeTrue(url != null && url.toString().startsWith("jar:file:"), "built jar holding " + resource);
		var spec = url.toString();
		return Path.of(URI.create(spec.substring(4, spec.lastIndexOf("!/"))));
	}

	@Test
	void knotAppliesTheModsMixinsInsideARealm(@TempDir Path dir) throws Exception {
		jarOf("net/minecraft/client/Minecraft.class");
		jarOf("net/fabricmc/loader/impl/launch/knot/Knot.class");
		var mod = jarOf("pro/rentenix/client/RenteNixClient.class");
		var mods = Files.createDirectories(dir.resolve("mods"));
		Files.copy(mod, mods.resolve(mod.getFileName()));
		// The libraries, the Fabric stand-in and the game stand-in, as a plan lists them; the mod only in its folder.
		List<Path> classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
			.map(Path::of).filter(Files::isRegularFile).filter(path -> !path.equals(mod)).toList();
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
