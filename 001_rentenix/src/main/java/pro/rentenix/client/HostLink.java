/*
 * Reaches an optional host bridge class and calls its static methods by reflection, tagging each
 * call with a generation number read once when this class initializes. The bridge is looked up by
 * name on the system class loader without initializing it. A missing class, or a generation of
 * zero or less, means unmanaged. In that case the queries return false or null and notifications
 * do nothing, borrowWindow throws, and exit falls back to System.exit. The public static methods
 * wrap one shared Session and add once-only state for the borrowed window handle and the ready
 * signal.
 */
package pro.rentenix.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HostLink {
	/**
	 * Built during class initialization, so if the bridge exists but its generation call throws,
	 * that failure surfaces as a class initialization error on first use of HostLink.
	 */
	private static final Session SESSION = new Session(findBridge());
	/**
	 * Window handle from the single successful borrowWindow call; zero until then.
	 */
	private static long borrowed;
	/**
	 * Set after the first engineReady that reached an active host, so later calls send nothing.
	 */
	private static boolean ready;

	private HostLink() {
	}

	private static Class<?> findBridge() {
		try {
			// Passing false for initialization means the bridge's static initializers run only
			// when one of its methods is first invoked.
			return Class.forName(
					"pro.rentenix.runtime.host.HostBridge",
					false,
					ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException absent) {
			return null;
		}
	}

	static final class Session {
		final Class<?> bridge;
		final long generation;

		Session(Class<?> bridge) {
			this.bridge = bridge;
			// A bridge reporting a generation of zero or less leaves this session unmanaged,
			// exactly like a missing bridge.
			generation = bridge == null
					? 0L
					: ((Number) call("generation", new Class<?>[0])).longValue();
		}

		boolean managed() {
			return generation > 0L;
		}

		boolean active() {
			return managed()
					&& ((Boolean) call("active", new Class<?>[] { long.class }, generation));
		}

		/**
		 * Looks up a public method by name and exact parameter types and invokes it statically. A
		 * runtime exception or error thrown inside is rethrown unchanged and a checked one is
		 * wrapped. A missing or inaccessible method becomes an IllegalStateException.
		 */
		Object call(String name, Class<?>[] types, Object... args) {
			try {
				Method method = bridge.getMethod(name, types);
				return method.invoke(null, args);
			} catch (InvocationTargetException error) {
				var cause = error.getCause();
				if (cause instanceof RuntimeException runtimeFailure) {
					throw runtimeFailure;
				}
				if (cause instanceof Error errorFailure) {
					throw errorFailure;
				}
				throw new IllegalStateException(
						"Game host bridge failed: " + name,
						cause);
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(
						"Incompatible game host bridge: " + name,
						error);
			}
		}

		long borrow() {
			// Unlike the boolean queries, an inactive or unmanaged host is an error here rather
			// than a false result.
			if (!active()) {
				throw new IllegalStateException("Inactive engine window request");
			}
			return ((Number) call(
					"borrowedWindow",
					new Class<?>[] { long.class },
					generation)).longValue();
		}

		boolean transition() {
			return active()
					&& ((Boolean) call(
						"transitionRequested",
						new Class<?>[] { long.class },
						generation));
		}

		boolean request() {
			return active()
					&& ((Boolean) call(
						"requestTransition",
						new Class<?>[] { long.class },
						generation));
		}

		void ready() {
			if (active()) {
				call("engineReady", new Class<?>[] { long.class }, generation);
			}
		}

		void graphics(long pointer, int kind) {
			// Unmanaged runs skip registration silently, but a managed host that is no longer
			// active is an error.
			if (!managed()) {
				return;
			}
			if (!active()) {
				throw new IllegalStateException("Inactive engine graphics callback");
			}
			// Only a nonzero pointer with kind 1 or 2 is accepted.
			if (pointer == 0L || kind != 1 && kind != 2) {
				throw new IllegalArgumentException("Invalid graphics callback allocation");
			}
			call(
					"registerGraphicsCallback",
					new Class<?>[] { long.class, long.class, int.class },
					generation,
					pointer,
					kind);
		}

		void exit(int status) {
			if (!active()) {
				throw new IllegalStateException("Inactive engine exit");
			}
			call("exit", new Class<?>[] { long.class, int.class }, generation, status);
			// Reaching this line means the host's exit returned, which is treated as a failure.
			throw new IllegalStateException("Game host exit returned");
		}
	}

	public static long generation() {
		return SESSION.generation;
	}

	public static boolean managed() {
		return SESSION.managed();
	}

	public static boolean active() {
		return SESSION.active();
	}

	/**
	 * True when no host manages the process or the managed host still reports this generation
	 * active; JoinAdmission checks it before and during each admission.
	 */
	public static boolean current() {
		return !managed() || active();
	}

	public static long borrowWindow() {
		// Only one borrow succeeds per process. A second call throws, and a zero handle from the
		// host is rejected without being stored.
		if (borrowed != 0L) {
			throw new IllegalStateException("Engine already borrowed its window");
		}
		var handle = SESSION.borrow();
		if (handle == 0L) {
			throw new IllegalStateException("Game host window is unavailable");
		}
		borrowed = handle;
		return handle;
	}

	/**
	 * Zero never matches, so this is false before any borrow.
	 */
	public static boolean borrowedWindow(long handle) {
		return handle != 0L && handle == borrowed;
	}

	public static int[] windowedBounds() {
		return active()
				? (int[]) SESSION.call(
					"windowedBounds",
					new Class<?>[] { long.class },
					generation())
				: null;
	}

	public static void rememberWindowBounds(int x, int y, int width, int height) {
		if (active()) {
			SESSION.call(
					"rememberWindowBounds",
					new Class<?>[] { long.class, int.class, int.class, int.class, int.class },
					generation(), x, y, width, height);
		}
	}

	public static boolean transitionRequested() {
		return SESSION.transition();
	}

	public static boolean requestTransition() {
		return SESSION.request();
	}

	public static void engineReady() {
		// The flag is set only after the host call returns, so a throwing call leaves it clear and
		// a later call retries.
		if (!ready && active()) {
			SESSION.ready();
			ready = true;
		}
	}

	public static void registerGraphicsCallback(long pointer, int kind) {
		SESSION.graphics(pointer, kind);
	}

	public static void exit(int status) {
		if (managed()) {
			SESSION.exit(status);
		} else {
			System.exit(status);
		}
	}
}
