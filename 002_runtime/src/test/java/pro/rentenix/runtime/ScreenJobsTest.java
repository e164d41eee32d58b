package pro.rentenix.runtime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.rentenix.runtime.host.EngineRealm;
import pro.rentenix.runtime.host.RealmJars;
import pro.rentenix.runtime.host.RealmLogging;
import pro.rentenix.stubs.services.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/// The RenteNix screen's jobs in the game stand-in with the mod in its mods folder (the probe in
/// `probe/ScreenJobs` runs inside the realm), against the stand-in API and a supervisor's control.
class ScreenJobsTest {
	@Test
	void signInPublishSettingsLanguageSessionExpiryAndLogout(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "a display for the game window");
		var mods = RealmJars.modsFolder(dir);
		// The probe is loaded by Knot, so it goes on the realm's class path in a jar of its own.
		var probe = dir.resolve("probe.jar");
		var classes = Path.of(ScreenJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("pro/rentenix/runtime/probe");
		try (var jar = new JarOutputStream(Files.newOutputStream(probe)); var files = Files.list(classes)) {
			for (var file : files.toList()) {
				jar.putNextEntry(new JarEntry("pro/rentenix/runtime/probe/" + file.getFileName()));
				jar.write(Files.readAllBytes(file));
			}
		}
		var classpath = Stream.concat(RealmJars.classpath().stream(), Stream.of(probe)).toList();
		// LWJGL's natives for the window come from the natives jars beside its jars.
		var natives = Files.createDirectories(dir.resolve("natives"));
		var suffix = System.getProperty("os.arch").equals("aarch64") ? "-natives-linux-arm64.jar" : "-natives-linux.jar";
		for (var lwjgl : classpath.stream().filter(path -> path.getFileName().toString().startsWith("lwjgl")).toList())
			OfficialInstaller.extractNatives(lwjgl.resolveSibling(lwjgl.getFileName().toString().replace(".jar", suffix)), natives);
		System.setProperty("org.lwjgl.librarypath", natives.toString());
		try (var services = Services.start(0, -1, Path.of(".."), dir.resolve("state"))) {
			var api = "http://127.0.0.1:" + services.apiPort();
			try (var supervisor = ServicesTest.supervisor(dir.resolve("root"), api);
				 var realm = new EngineRealm(classpath)) {
				supervisor.startControl();
				realm.init(true, new String[] {"--gameDir", dir.resolve("game").toString()}, mods);
				realm.invokeStatic("pro.rentenix.runtime.probe.ScreenJobs", "run", new Class<?>[] {String.class, String.class, String.class, String.class},
					dir.toString(), api, "http://127.0.0.1:" + supervisor.control.getAddress().getPort(), supervisor.controlToken);
				RealmLogging.shutdown(realm, Duration.ofSeconds(5));
			}
		}
	}
}
