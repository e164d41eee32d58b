package pro.rentenix.runtime.host;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/// The built jars on the test class path laid out as an engine plan lists them: the libraries and
/// stand-ins on the class path, the mod only in its mods folder. Tests are skipped without built jars.
public final class RealmJars {
	private RealmJars() {}

	/** The jar on the test class path that holds the resource; the test is skipped when it is a folder. */
	public static Path jarOf(String resource) {
		var url = ClassLoader.getSystemResource(resource);
		assumeTrue(url != null && url.toString().startsWith("jar:file:"), "built jar holding " + resource);
		var spec = url.toString();
		return Path.of(URI.create(spec.substring(4, spec.lastIndexOf("!/"))));
	}

	public static Path mod() {
		return jarOf("pro/rentenix/client/RenteNixClient.class");
	}

	/** dir/mods holding the mod jar and the given other mod jars. */
	public static Path modsFolder(Path dir, Path... others) throws IOException {
		var mods = Files.createDirectories(dir.resolve("mods"));
		for (var jar : Stream.concat(Stream.of(mod()), Arrays.stream(others)).toList())
			Files.copy(jar, mods.resolve(jar.getFileName()));
		return mods;
	}

	public static List<Path> classpath() {
		var mod = mod();
		return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
			.map(Path::of).filter(Files::isRegularFile).filter(path -> !path.equals(mod)).toList();
	}
}
