/*
 * Finds threads still tied to an engine's class loaders after the engine should have stopped.
 * capture records every live thread and the calling thread; Snapshot.inspect later sorts live
 * threads into owned blockers, new threads it cannot place, and known JVM daemon threads. await
 * repeats inspect until no blockers and no unplaced threads remain or time runs out, and
 * Report.requireClean turns any leftovers into an exception.
 */
package pro.rentenix.runtime.host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class EngineThreadAudit {
    private EngineThreadAudit() {
    }

    /**
     * The stack keeps at most the top 16 frames as strings.
     */
    public record Finding(long id, String name, boolean daemon, String reason, List<String> stack) {
    }

    public record Report(List<Finding> blockers, List<Finding> uncertain, List<String> sharedJvmThreads) {
        /**
         * Copies the lists so the report cannot change afterwards; List.copyOf also rejects null
         * elements.
         */
        public Report {
            blockers = List.copyOf(blockers);
            uncertain = List.copyOf(uncertain);
            sharedJvmThreads = List.copyOf(sharedJvmThreads);
        }

        /**
         * Shared JVM threads never make a report unclean.
         */
        public boolean clean() {
            return blockers.isEmpty() && uncertain.isEmpty();
        }

        public void requireClean() {
            if (!clean()) {
                throw new IllegalStateException("Engine workers remain: " + blockers.size()
                        + " owned, " + uncertain.size() + " unclassified");
            }
        }
    }

    public static final class Snapshot {
        private final Set<Thread> baseline;
        private final Thread owner;

        private Snapshot(Set<Thread> baseline, Thread owner) {
            this.baseline = baseline;
            this.owner = owner;
        }

        /**
         * The owner thread and dead threads are skipped. Ownership is tested even for baseline
         * threads, so a thread that existed earlier but now runs realm code is still a blocker;
         * baseline threads with no realm link are ignored.
         */
        public Report inspect(ClassLoader bootstrap, ClassLoader target) {
            Objects.requireNonNull(bootstrap);
            Objects.requireNonNull(target);
            List<Finding> owned = new ArrayList<>();
            List<Finding> unknown = new ArrayList<>();
            List<String> shared = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stack = entry.getValue();
                if (thread == owner || !thread.isAlive()) continue;
                String reason = ownership(thread, stack, bootstrap, target);
                if (reason != null) {
                    owned.add(finding(thread, reason, stack));
                } else if (!baseline.contains(thread)) {
                    if (knownSharedJvmThread(thread, stack)) shared.add(thread.getName());
                    else unknown.add(finding(thread, "new thread with unproven ownership", stack));
                }
            }
            Comparator<Finding> order = Comparator.comparingLong(Finding::id);
            owned.sort(order);
            unknown.sort(order);
            shared.sort(String::compareTo);
            return new Report(owned, unknown, shared);
        }

        public Report await(ClassLoader bootstrap, ClassLoader target, Duration timeout)
                throws InterruptedException {
            // The wait is clamped to 0–10 s: a 30 s timeout waits at most 10 s, and a negative one
            // inspects once.
            long nanos = Math.max(0, Math.min(Duration.ofSeconds(10).toNanos(), timeout.toNanos()));
            long deadline = System.nanoTime() + nanos;
            Report report = inspect(bootstrap, target);
            while (!report.clean() && System.nanoTime() < deadline) {
                // Polls every 25 ms until the report is clean or the deadline passes.
                Thread.sleep(25L);
                report = inspect(bootstrap, target);
            }
            return report;
        }
    }

    public static Snapshot capture() {
        // Identity-based, so Thread subclasses overriding equals cannot merge entries.
        Set<Thread> baseline = Collections.newSetFromMap(new IdentityHashMap<>());
        baseline.addAll(Thread.getAllStackTraces().keySet());
        return new Snapshot(baseline, Thread.currentThread());
    }

    /**
     * Tests run in order: context loader, then the loader of the thread's own class, then the
     * loader name of each stack frame. The first match gives the reason; null means no link was
     * found.
     */
    private static String ownership(Thread thread, StackTraceElement[] stack,
                                    ClassLoader bootstrap, ClassLoader target) {
        if (realmLoader(thread.getContextClassLoader(), bootstrap, target)) return "realm context class loader";
        if (realmLoader(thread.getClass().getClassLoader(), bootstrap, target)) return "realm-defined Thread subclass";
        for (StackTraceElement frame : stack) {
            String loader = frame.getClassLoaderName();
            if (loader != null && (loader.equals(bootstrap.getName()) || loader.equals(target.getName()))) {
                return "realm class is still executing";
            }
        }
        return null;
    }

    private static boolean realmLoader(ClassLoader loader, ClassLoader bootstrap, ClassLoader target) {
        // Walks up the parent chain, so a loader created under the bootstrap or target loader also
        // counts; a null loader ends the walk.
        for (ClassLoader current = loader; current != null; current = current.getParent()) {
            if (current == bootstrap || current == target) return true;
        }
        return false;
    }

    private static boolean knownSharedJvmThread(Thread thread, StackTraceElement[] stack) {
        // Only daemon threads whose Thread class comes from the boot loader qualify. Example:
        // "ForkJoinPool.commonPool-worker-3" matches the pattern, but it is still rejected if any
        // frame's loader name is something other than null or "platform".
        if (!thread.isDaemon() || thread.getClass().getClassLoader() != null) return false;
        String name = thread.getName();
        boolean known = name.equals("Common-Cleaner")
                || name.equals("Reference Handler")
                || name.equals("Finalizer")
                || name.equals("Signal Dispatcher")
                || name.equals("Attach Listener")
                || name.equals("Notification Thread")
                || name.equals("process reaper")
                || name.equals("Java2D Disposer")
                || name.matches("ForkJoinPool\\.commonPool-worker-[0-9]+")
                || name.matches("Cleaner-[0-9]+");
        if (!known) return false;
        for (StackTraceElement frame : stack) {
            if (frame.getClassLoaderName() != null && !frame.getClassLoaderName().equals("platform")) return false;
        }
        return true;
    }

    private static Finding finding(Thread thread, String reason, StackTraceElement[] stack) {
        return new Finding(thread.threadId(), thread.getName(), thread.isDaemon(), reason,
                Arrays.stream(stack).limit(16).map(StackTraceElement::toString).toList());
    }
}
