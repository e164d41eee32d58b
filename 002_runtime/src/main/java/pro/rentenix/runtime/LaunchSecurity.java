package pro.rentenix.runtime;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;

/// Checks that the runtime JVM was started as the help says, and strips the
/// inherited variables that would change how the game's JVM starts.
final class LaunchSecurity {
	/** Smoke variants the client reads; every other inherited RENTENIX_ variable is dropped. */
	private static final Set<String> PASSED = Set.of("RENTENIX_SMOKE_PAGES", "RENTENIX_SMOKE_LOGIN",
		"RENTENIX_SMOKE_PUBLISH", "RENTENIX_SMOKE_TRANSITIONS", "RENTENIX_SMOKE_WORLD_TRANSITIONS");
	private static final Set<String> REMOVED = Set.of("JAVA_TOOL_OPTIONS", "JDK_JAVA_OPTIONS", "_JAVA_OPTIONS",
		"CLASSPATH", "LD_PRELOAD", "LD_AUDIT", "DYLD_INSERT_LIBRARIES");

	private LaunchSecurity() {}

	static void checkRuntimeInput() {
		var arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		boolean agent = arguments.stream().anyMatch(argument -> argument.startsWith("-javaagent")
			|| argument.startsWith("-agentlib") || argument.startsWith("-agentpath") || argument.startsWith("-Xrun"));
		if (agent || !arguments.contains("-XX:+DisableAttachMechanism") || !arguments.contains("-XX:-EnableDynamicAgentLoading"))
			throw new IllegalStateException(
				"Start RenteNix with java -XX:+DisableAttachMechanism -XX:-EnableDynamicAgentLoading and no agent");
	}

	static void sanitizeEnvironment(Map<String, String> environment) {
		environment.keySet().removeIf(key -> REMOVED.contains(key)
			|| key.startsWith("RENTENIX_") && !PASSED.contains(key));
	}
}
