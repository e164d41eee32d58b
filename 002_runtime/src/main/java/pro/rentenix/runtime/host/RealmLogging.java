/*
 * Shuts down the Log4j logging living inside an engine realm's class loaders, entirely through
 * reflection so that no Log4j type is linked here. shutdown first clears ThreadContext on the
 * calling thread for each distinct Log4j copy, then runs stop on a daemon worker bounded by one
 * shared nanosecond deadline. stop finds each distinct LogManager, gathers every logger context
 * from its selector, including the lazily held default, stops each with the remaining budget and
 * checks that contexts and appenders report stopped. System properties and the worker's context
 * class loader are changed only for the duration and restored afterwards.
 */
package pro.rentenix.runtime.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RealmLogging {
    private RealmLogging() {}

    /**
     * Number of distinct logger contexts stopped and the total of appenders found across their
     * configurations.
     */
    public record Report(int contexts, int appenders) {}

    public static Report shutdown(EngineRealm realm, Duration timeout) throws IOException, InterruptedException {
        Objects.requireNonNull(realm);
        Objects.requireNonNull(timeout);
        long budget = timeout.toNanos();
        // The budget must lie in (0, 10s]: Duration.ZERO is rejected, exactly ten seconds passes,
        // ten seconds plus one nanosecond fails.
        if (budget <= 0 || budget > Duration.ofSeconds(10).toNanos()) throw new IllegalArgumentException("Logging cleanup deadline must be within ten seconds");
        // Identity sets, so a loader that is both bootstrap and target loader is visited once.
        Set<ClassLoader> loaders = Collections.newSetFromMap(new IdentityHashMap<>());
        loaders.add(realm.bootstrapLoader());
        if (realm.initializedTargetLoader() != null) loaders.add(realm.initializedTargetLoader());
        Set<Class<?>> threadContexts = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (ClassLoader loader : loaders) {
                Class<?> context = realm.alreadyDefined(loader, "org.apache.logging.log4j.ThreadContext");
                // ThreadContext is per thread, so it is cleared here on the caller's thread rather
                // than on the worker; a class shared by two loaders is cleared once.
                if (context != null && threadContexts.add(context)) invoke(context.getMethod("clearAll"), null);
            }
        } catch (Exception failure) {
            throw new IOException("Engine owner logging context cleanup failed", failure);
        }
        var worker = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon(true).name("rentenix-engine-logging-cleanup").factory());
        // One deadline serves both the caller's wait and the per-context stop budgets inside stop.
        long deadline = System.nanoTime() + budget;
        var result = worker.submit(() -> stop(loaders, deadline));
        try {
            // Keeps the wait positive even if the budget ran out while submitting.
            return result.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException timeoutFailure) {
            // Interrupting the worker lets stop notice it before the next context.
            result.cancel(true);
            throw new IOException("Engine logging cleanup exceeded its deadline", timeoutFailure);
        } catch (ExecutionException failure) {
            throw new IOException("Engine logging cleanup failed", failure.getCause());
        } finally {
            // Also runs on success and failure, so the worker thread is always released.
            worker.shutdownNow();
        }
    }

    private static Report stop(Set<ClassLoader> loaders, long deadline) throws Exception {
        Set<Class<?>> managers = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> contexts = Collections.newSetFromMap(new IdentityHashMap<>());
        int appenderCount = 0;
        Thread owner = Thread.currentThread();
        ClassLoader previous = owner.getContextClassLoader();
        Map<String, String> before = new LinkedHashMap<>();
        try {
            // Earlier values are saved in before so the finally block can restore them, clearing
            // keys that were previously unset.
            Map.of("log4j2.shutdownHookEnabled", "false", "log4j2.enableThreadlocals", "false", "log4j2.disableJmx", "true").forEach((key, value) -> {
                before.put(key, System.getProperty(key));
                System.setProperty(key, value);
            });
            for (ClassLoader loader : loaders) {
                // Each loader becomes the context loader while its LogManager is resolved, so
                // Log4j's lookups run against that realm.
                owner.setContextClassLoader(loader);
                Class<?> manager;
                try {
                    // Loaded without initialization; loaders without Log4j are skipped.
                    manager = Class.forName("org.apache.logging.log4j.LogManager", false, loader);
                } catch (ClassNotFoundException absent) {
                    continue;
                }
                // Two loaders sharing one LogManager class yield its contexts once.
                if (!managers.add(manager)) continue;
                Object factory = invoke(manager.getMethod("getFactory"), null);
                Object selector = invoke(factory.getClass().getMethod("getSelector"), factory);
                if (selector == null) throw new IllegalStateException("Engine logging has no context selector");
                contexts.addAll((Collection<?>) invoke(selector.getClass().getMethod("getLoggerContexts"), selector));
                // The selector's default context is held lazily and is not part of getLoggerContexts
                Class<?> type = selector.getClass();
                // Walks up the superclass chain; if no class declares the field, only the listed
                // contexts are stopped.
                while (type != null) {
                    Field field;
                    try {
                        field = type.getDeclaredField("defaultLoggerContext");
                    } catch (NoSuchFieldException absent) {
                        type = type.getSuperclass();
                        continue;
                    }
                    field.setAccessible(true);
                    Object lazy = field.get(selector);
                    // Loaded through the selector's own loader so it matches the field's type.
                    Class<?> lazyType = selector.getClass().getClassLoader().loadClass("org.apache.logging.log4j.util.Lazy");
                    // Only an initialized default is added, so reading it never creates a new
                    // context.
                    if (Boolean.TRUE.equals(invoke(lazyType.getMethod("isInitialized"), lazy))) contexts.add(invoke(lazyType.getMethod("get"), lazy));
                    break;
                }
            }
            for (Object context : contexts) {
                owner.setContextClassLoader(context.getClass().getClassLoader());
                Object configuration = invoke(context.getClass().getMethod("getConfiguration"), context);
                // Appenders are copied and counted before stopping, while the configuration still
                // lists them.
                Collection<?> appenders = List.copyOf(((Map<?, ?>) invoke(configuration.getClass().getMethod("getAppenders"), configuration)).values());
                appenderCount += appenders.size();
                long remaining = deadline - System.nanoTime();
                // Checked before every context; what is left of the deadline becomes that
                // context's stop timeout.
                if (remaining <= 0 || owner.isInterrupted()) throw new InterruptedException("Logging cleanup deadline expired");
                invoke(context.getClass().getMethod("stop", long.class, TimeUnit.class), context, remaining, TimeUnit.NANOSECONDS);
                if (!Boolean.TRUE.equals(invoke(context.getClass().getMethod("isStopped"), context))) throw new IllegalStateException("Engine logger context is still running");
                // Each appender captured earlier must itself report stopped after its context
                // stops.
                for (Object appender : appenders) if (!Boolean.TRUE.equals(invoke(appender.getClass().getMethod("isStopped"), appender))) throw new IllegalStateException("Engine log appender is still running");
            }
            return new Report(contexts.size(), appenderCount);
        } finally {
            owner.setContextClassLoader(previous);
            before.forEach((key, value) -> {
                if (value == null) System.clearProperty(key);
                else System.setProperty(key, value);
            });
        }
    }

    /**
     * Unwraps reflective failures so callers see the target's own exception or error.
     */
    private static Object invoke(Method method, Object receiver, Object... arguments) throws Exception {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof Exception error) throw error;
            if (failure.getCause() instanceof Error fatal) throw fatal;
            throw failure;
        }
    }
}
