/*
 * Parses and validates the command line, then either prints help or enforces a Java feature
 * version of at least 25 before running a Supervisor inside try-with-resources. A shutdown hook
 * also calls the supervisor's close, so an interrupted JVM still cleans up. The hook is removed
 * once run returns or throws, so it does not call close again at JVM exit after try-with-resources
 * has already closed the supervisor. Any exception ends as one sanitized line on standard error
 * and exit status 1.
 */
package pro.rentenix.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/// Runtime launcher entry point. It parses the command line, checks the Java
/// version and runs the supervisor, removing its shutdown hook afterwards.
public final class Main {
	public static void main(String[] arguments) {
		try {
			// Runs before any argument is parsed, so its checks apply even to --help.
			LaunchSecurity.checkRuntimeInput();
			var options = Options.parse(arguments);
			if (options.help()) {
				System.out.print(Options.HELP);
				return;
			}
			// Checked after help, so --help works on any Java version; feature() is the major
			// number, e.g. 25 for 25.0.1.
			if (Runtime.version().feature() < 25) {
				throw new IllegalArgumentException("RenteNix requires Java 25 or newer");
			}
			try (var supervisor = new Supervisor(options)) {
				// Left unstarted because the runtime itself starts registered hooks when shutdown
				// begins.
				var cleanup = Thread.ofPlatform()
					.name("rentenix-shutdown")
					.unstarted(supervisor::close);
				Runtime.getRuntime().addShutdownHook(cleanup);
				try {
					supervisor.run();
				} finally {
					// removeShutdownHook throws IllegalStateException once shutdown is under way;
					// the hook is then already running close, so the error is ignored.
					try { Runtime.getRuntime().removeShutdownHook(cleanup); } catch (IllegalStateException ignored) {}
				}
			}
		} catch (Exception error) {
			System.err.println("RenteNix: "
				+ error.getClass().getSimpleName() + ": " + clean(error.getMessage()));
			System.exit(1);
		}
	}

	/**
	 * Replaces CR, LF and tab with spaces so the report stays on one line, then keeps at most 300
	 * characters. Null becomes a fixed text. Replacement is one character for one, so the original
	 * length bounds the substring; a 500-character message yields its first 300.
	 */
	static String clean(String message) {
		return message == null ? "Runtime operation failed"
			: message.replaceAll("[\\r\\n\\t]", " ").substring(0, Math.min(300, message.length()));
	}

	record Options(
		Path root, Path shell, String api, String language, int memory,
		boolean prepareOnly, boolean cloudSmoke, boolean help) {
		static final String HELP = """
			RenteNix runtime — Minecraft 26.2 / Fabric 0.19.5 / Java 25

			java -XX:+DisableAttachMechanism -XX:-EnableDynamicAgentLoading -jar rentenix-runtime.jar --shell rentenix-client.jar [options]
			  --root <directory>  Game data/cache directory (default: OS application data)
			  --api <origin>      RenteNix HTTPS origin (default: https://launcher.example)
			  --language ru|en|vi UI language (default: ru)
			  --memory <MiB>      Maximum client heap, 1024–32768 (default: 4096)
			  --prepare-only      Download and verify the clean base and published Space packs; do not start a window
			  --cloud-smoke       Run the bounded client smoke hook on a Linux cloud display
			  --help              Show this help

			Existing private session may be imported via RENTENIX_SESSION_FILE.
			Java and Minecraft binaries come from their original publishers.
			""";

		/**
		 * Walks the arguments once: flags set booleans, and value options consume the next element
		 * by advancing i. Validation runs after the loop, so option order does not matter and a
		 * repeated option keeps its last value. Example: --memory 8192 --memory 2048 ends with
		 * 2048.
		 */
		static Options parse(String[] args) {
			Path root = defaultRoot();
			Path shell = null;
			String api = "https://launcher.example";
			String language = "ru";
			int memory = 4096;
			boolean prepare = false, smoke = false, help = false;
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
					case "--help", "-h" -> help = true;
					case "--prepare-only" -> prepare = true;
					case "--cloud-smoke" -> smoke = true;
					case "--root", "--shell", "--api", "--language", "--memory" -> {
						var key = args[i];
						// Pre-increments i onto the value; an option given as the last argument,
						// e.g. just --api, has none and fails here.
						if (++i >= args.length) throw new IllegalArgumentException("Missing value for " + key);
						switch (key) {
							case "--root" -> root = Path.of(args[i]).toAbsolutePath().normalize();
							case "--shell" -> shell = Path.of(args[i]).toAbsolutePath().normalize();
							// Strips one trailing slash only: an origin ending in "/" loses it,
							// while one ending in "//" keeps one.
							case "--api" -> api = args[i].replaceAll("/$", "");
							case "--language" -> language = args[i];
							// Non-numeric text throws NumberFormatException, which main reports
							// like any other error.
							case "--memory" -> memory = Integer.parseInt(args[i]);
						}
					}
					default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
				}
			}
			// The shell is required unless help is requested; even with help, language, memory and
			// the smoke check are still validated below.
			if (!help && (shell == null || !Files.isRegularFile(shell))) {
				throw new IllegalArgumentException("--shell must point to the RenteNix client JAR");
			}
			if (!Set.of("ru", "en", "vi").contains(language)) {
				throw new IllegalArgumentException("Language must be ru, en or vi");
			}
			if (memory < 1024 || memory > 32768) {
				throw new IllegalArgumentException("Client memory must be 1024–32768 MiB");
			}
			if (smoke && !OfficialInstaller.os().equals("linux")) {
				throw new IllegalArgumentException("--cloud-smoke requires a Linux cloud display");
			}
			return new Options(root, shell, api, language, memory, prepare, smoke, help);
		}

		/**
		 * Picks the data root from OfficialInstaller.os(). macOS uses Library/Application Support.
		 * Windows uses APPDATA, falling back to the home directory. Anything else uses
		 * XDG_DATA_HOME, falling back to ~/.local/share. Each path ends in a game folder.
		 */
		private static Path defaultRoot() {
			var home = System.getProperty("user.home");
			return switch (OfficialInstaller.os()) {
				case "osx" -> Path.of(home, "Library", "Application Support", "RenteNix", "game");
				case "windows" -> Path.of(System.getenv().getOrDefault("APPDATA", home), "RenteNix", "game");
				default -> Path.of(System.getenv()
						.getOrDefault("XDG_DATA_HOME", Path.of(home, ".local", "share").toString()), "rentenix", "game");
			};
		}
	}
}
