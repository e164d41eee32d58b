/*
 * Loads an engine from a list of jar files in its own class loader, boots it through the Knot
 * launcher and then runs its client or server main class, while classes from a fixed set of host
 * packages resolve to the caller's copies. The constructor builds the BootstrapLoader; init must
 * run once to get the target loader, after which runMain or invokeStatic use it. BootstrapLoader
 * rewrites Knot's two class loaders so their loadClass asks sharedClass first. init and runMain
 * take a lock shared by every instance and set process-wide properties only while they run; close
 * waits for running operations before closing the bootstrap loader.
 */
package pro.rentenix.runtime.host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class EngineRealm implements AutoCloseable {
    /**
     * Static so that all realms take turns in init and runMain, because both change process-wide
     * system properties, System.out, System.err and the default uncaught-exception handler.
     */
    private static final Object BOOTSTRAP_LOCK = new Object();
    private final List<Path> classpath;
    private final BootstrapLoader bootstrap;
    /**
     * Monitor for closed, bootstrapClosed and operations; operations counts init and runMain calls
     * still in progress, and bootstrapClosed makes the bootstrap loader close at most once.
     */
    private final Object lifecycle = new Object();
    private boolean closed, bootstrapClosed;
    private int operations;
    /**
     * Written by init and read by targetLoader without the lifecycle lock, so it is volatile.
     */
    private volatile ClassLoader target;
    /**
     * "CLIENT" or "SERVER" after init and null before it; runMain uses it to pick the main class.
     */
    private String side;
    private Path mods;

    public EngineRealm(List<Path> classpath) throws IOException {
        // Paths become absolute and normalized before duplicates are dropped, so "lib/../a.jar"
        // and "a.jar" give one entry, kept at the position where it first appears.
        this.classpath = classpath.stream().map(path -> path.toAbsolutePath().normalize()).distinct().toList();
        List<URL> urls = new ArrayList<>();
        for (Path path : this.classpath) {
            // Only regular files pass; a directory or missing path aborts construction, and
            // findClass later treats each class resource as a jar entry.
            if (!Files.isRegularFile(path)) throw new IOException("Engine classpath entry is absent");
            urls.add(path.toUri().toURL());
        }
        bootstrap = new BootstrapLoader(urls.toArray(URL[]::new));
    }

    /**
     * beginOperation runs before the lock is taken, so a close that arrives while this call waits
     * only marks the realm closed and leaves the real close to endOperation. The arguments are
     * cloned so Knot cannot change the caller's array.
     */
    public ClassLoader init(boolean client, String[] arguments, Path modsDirectory) throws Exception {
        beginOperation();
        try {
            synchronized (BOOTSTRAP_LOCK) {
            requireOpen();
            if (target != null) throw new IllegalStateException("Engine realm is already initialized");
            side = client ? "CLIENT" : "SERVER";
            mods = modsDirectory.toAbsolutePath().normalize();
            return withBootstrapProperties(() -> {
                Class<?> environment = bootstrap.loadClass("net.fabricmc.api.EnvType");
                // Throws IllegalArgumentException if the loaded EnvType has no constant named
                // "CLIENT" or "SERVER".
                Object type = Enum.valueOf((Class<Enum>) environment.asSubclass(Enum.class), side);
                Class<?> knotClass = bootstrap.loadClass("net.fabricmc.loader.impl.launch.knot.Knot");
                Object knot = knotClass.getConstructor(environment).newInstance(type);
                target = (ClassLoader) invoke(knotClass.getMethod("init", String[].class), knot, new Object[]{arguments.clone()});
                // Checked again because close may have been called while Knot.init was running.
                requireOpen();
                // If the patched Knot loader shares host packages, this name resolves to this very
                // class; a separate copy means the host API would not match across the boundary.
                if (target.loadClass(EngineRealm.class.getName()) != EngineRealm.class) {
                    throw new LinkageError("Engine host API was not shared");
                }
                return target;
            });
            }
        } finally {
            endOperation();
        }
    }

    public ClassLoader targetLoader() {
        if (target == null) throw new IllegalStateException("Engine realm is not initialized");
        return target;
    }

    public ClassLoader bootstrapLoader() {
        return bootstrap;
    }

    /**
     * Package-private variant that returns null before init instead of throwing.
     */
    ClassLoader initializedTargetLoader() {
        return target;
    }

    /**
     * For the bootstrap loader it returns findLoadedClass directly. For any other loader it looks
     * up a public findLoadedClassFwd(String) on the loader's runtime class, so a loader without
     * that method gives NoSuchMethodException. Null means the class has not been loaded yet.
     */
    Class<?> alreadyDefined(ClassLoader loader, String name) throws ReflectiveOperationException {
        if (loader == bootstrap) {
            return bootstrap.alreadyDefined(name);
        }
        Method forward = loader.getClass().getMethod("findLoadedClassFwd", String.class);
        forward.setAccessible(true);
        return (Class<?>) forward.invoke(loader, name);
    }

    /**
     * The thread's context loader points at the target only for this call and is restored in
     * finally, even when the method throws. An exception thrown by the invoked method reaches the
     * caller unwrapped through invoke.
     */
    public Object invokeStatic(String className, String methodName, Class<?>[] parameters, Object... arguments) throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(targetLoader());
            Class<?> type = target.loadClass(className);
            return invoke(type.getMethod(methodName, parameters), null, arguments);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * The main class comes from side. If init has not run, mods is still null, so
     * withBootstrapProperties fails with a NullPointerException while building its property map.
     */
    public void runMain(String[] arguments) throws Exception {
        beginOperation();
        try {
            synchronized (BOOTSTRAP_LOCK) {
            requireOpen();
            withBootstrapProperties(() -> {
                invokeStatic("CLIENT".equals(side) ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main",
                        "main", new Class[]{String[].class}, new Object[]{arguments.clone()});
                return null;
            });
            }
        } finally {
            endOperation();
        }
    }

    @Override
    public void close() throws IOException {
        boolean closeNow;
        synchronized (lifecycle) {
            closed = true;
            closeNow = operations == 0 && !bootstrapClosed;
            if (closeNow) bootstrapClosed = true;
        }
        // The loader is closed outside the lifecycle monitor, so its I/O does not block other
        // threads waiting on that lock.
        if (closeNow) bootstrap.close();
    }

    private void beginOperation() {
        synchronized (lifecycle) {
            if (closed) throw new IllegalStateException("Engine realm is closed");
            operations++;
        }
    }

    private void requireOpen() {
        synchronized (lifecycle) {
            if (closed) throw new IllegalStateException("Engine realm is closed");
        }
    }

    /**
     * The last operation to finish after close does the deferred close; bootstrapClosed stops
     * close and endOperation from both closing the loader.
     */
    private void endOperation() throws IOException {
        boolean closeNow;
        synchronized (lifecycle) {
            operations--;
            closeNow = closed && operations == 0 && !bootstrapClosed;
            if (closeNow) bootstrapClosed = true;
        }
        if (closeNow) bootstrap.close();
    }

    /**
     * Called from the bytecode that patchKnot adds to Knot's loadClass. Null tells that code to
     * continue with Knot's own lookup; host names load through EngineRealm's own loader.
     */
    public static Class<?> sharedClass(String name) throws ClassNotFoundException {
        return isHostClass(name) ? EngineRealm.class.getClassLoader().loadClass(name) : null;
    }

    /**
     * A plain prefix test; this package is included, so EngineRealm and the other host types are
     * the same classes on both sides.
     */
    private static boolean isHostClass(String name) {
        return name.startsWith("org.lwjgl.")
                || name.startsWith("com.mojang.jtracy.")
                || name.startsWith("com.sun.jna.")
                || name.startsWith("ca.weblite.objc.")
                || name.startsWith("ca.weblite.nativeutils.")
                || name.startsWith("pro.rentenix.runtime.host.");
    }

    @FunctionalInterface
    private interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Saves the context loader, thread name, System.out, System.err, default uncaught handler and
     * the prior value of each of the six properties, then runs the action with the bootstrap
     * loader as context loader. Everything is restored in finally, so the engine cannot leave its
     * own streams or thread name behind.
     */
    private <T> T withBootstrapProperties(CheckedSupplier<T> action) throws Exception {
        Thread owner = Thread.currentThread();
        ClassLoader previous = owner.getContextClassLoader();
        String previousName = owner.getName();
        PrintStream previousOutput = System.out;
        PrintStream previousError = System.err;
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Map<String, String> before = new LinkedHashMap<>();
        Map<String, String> properties = Map.of(
                "java.class.path", String.join(File.pathSeparator, classpath.stream().map(Path::toString).toList()),
                "fabric.modsFolder", mods.toString(),
                "fabric.disableErrorGui", "true",
                "log4j2.shutdownHookEnabled", "false",
                "log4j2.enableThreadlocals", "false",
                "log4j2.disableJmx", "true"
        );
        try {
            owner.setContextClassLoader(bootstrap);
            properties.forEach((key, value) -> {
                before.put(key, System.getProperty(key));
                System.setProperty(key, value);
            });
            return action.get();
        } finally {
            before.forEach((key, value) -> {
                // A key that had no value before is cleared, because System.setProperty rejects a
                // null value.
                if (value == null) System.clearProperty(key);
                else System.setProperty(key, value);
            });
            owner.setContextClassLoader(previous);
            owner.setName(previousName);
            System.setOut(previousOutput);
            System.setErr(previousError);
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    /**
     * Unwraps InvocationTargetException so callers see the engine's own exception or error; a
     * cause that is neither rethrows the wrapper.
     */
    private static Object invoke(Method method, Object receiver, Object... arguments) throws Exception {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof Exception exception) throw exception;
            if (error.getCause() instanceof Error cause) throw cause;
            throw error;
        }
    }

    /**
     * Its name is the one EngineThreadAudit compares with stack-frame loader names. Its parent is
     * the platform loader, so classes on the application classpath stay hidden except the host
     * packages sent through loadClass.
     */
    private static final class BootstrapLoader extends URLClassLoader {
        BootstrapLoader(URL[] urls) {
            super("rentenix-engine-bootstrap", urls, ClassLoader.getPlatformClassLoader());
        }

        Class<?> alreadyDefined(String name) {
            return findLoadedClass(name);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (isHostClass(name)) {
                return EngineRealm.class.getClassLoader().loadClass(name);
            }
            return super.loadClass(name, resolve);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (!name.equals("net.fabricmc.loader.impl.launch.knot.KnotClassLoader")
                    && !name.equals("net.fabricmc.loader.impl.launch.knot.KnotCompatibilityClassLoader")) {
                return super.findClass(name);
            }
            URL resource = findResource(name.replace('.', '/') + ".class");
            if (resource == null) throw new ClassNotFoundException(name);
            try {
                JarURLConnection connection = (JarURLConnection) resource.openConnection();
                // With caching off the connection gives its own JarFile, so the try-with-resources
                // below can close it without closing a shared cached instance.
                connection.setUseCaches(false);
                URL source = connection.getJarFileURL();
                byte[] original;
                Certificate[] certificates;
                try (JarFile jar = connection.getJarFile()) {
                    JarEntry entry = jar.getJarEntry(connection.getEntryName());
                    if (entry == null) throw new FileNotFoundException("Missing Knot loader class");
                    try (InputStream input = jar.getInputStream(entry)) {
                        original = input.readAllBytes();
                    }
                    // JarEntry certificates are only available after the entry's bytes have been
                    // read to the end, so this comes after readAllBytes.
                    certificates = entry.getCertificates();
                }
                byte[] patched = patchKnot(original);
                // Defined with the jar's URL and certificates as its CodeSource, so the rewritten
                // class gets the same code source as the unpatched one.
                return defineClass(name, patched, 0, patched.length, new CodeSource(source, certificates));
            } catch (IOException | ReflectiveOperationException error) {
                throw new ClassNotFoundException("Cannot install shared engine/native class boundary", error);
            }
        }

        /**
         * ASM is reached by reflection through this loader because it comes from the engine jars.
         * The class is parsed into a ClassNode, the shared-class check is put first in
         * loadClass(String, boolean), and the node is written back to bytes. Example: for
         * "org.lwjgl.opengl.GL11" sharedClass returns the host class and the method returns it at
         * once; for "net.x.Y" it returns null, the jump goes to the label, the leftover null is
         * discarded and Knot's original code runs.
         */
        private byte[] patchKnot(byte[] input) throws ReflectiveOperationException {
            Class<?> readerType = loadClass("org.objectweb.asm.ClassReader");
            Class<?> visitorType = loadClass("org.objectweb.asm.ClassVisitor");
            Class<?> writerType = loadClass("org.objectweb.asm.ClassWriter");
            Class<?> nodeType = loadClass("org.objectweb.asm.tree.ClassNode");
            Class<?> listType = loadClass("org.objectweb.asm.tree.InsnList");
            Class<?> instructionType = loadClass("org.objectweb.asm.tree.AbstractInsnNode");
            Class<?> labelType = loadClass("org.objectweb.asm.tree.LabelNode");

            Object reader = readerType.getConstructor(byte[].class).newInstance(input);
            Object node = nodeType.getConstructor().newInstance();
            readerType.getMethod("accept", visitorType, int.class).invoke(reader, node, 0);
            int replacements = 0;
            // Method nodes are read through their public fields name, desc and instructions, again
            // by reflection.
            for (Object method : (List<?>) nodeType.getField("methods").get(node)) {
                Class<?> methodType = method.getClass();
                if ("loadClass".equals(methodType.getField("name").get(method))
                        && "(Ljava/lang/String;Z)Ljava/lang/Class;".equals(methodType.getField("desc").get(method))) {
                    // Prepends: ALOAD 1; INVOKESTATIC sharedClass; DUP; IFNULL normal; ARETURN; normal: POP
                    Object prepend = listType.getConstructor().newInstance();
                    Object normal = labelType.getConstructor().newInstance();
                    Method add = listType.getMethod("add", instructionType);
                    add.invoke(prepend, loadClass("org.objectweb.asm.tree.VarInsnNode").getConstructor(int.class, int.class).newInstance(25, 1));
                    add.invoke(prepend, loadClass("org.objectweb.asm.tree.MethodInsnNode")
                            .getConstructor(int.class, String.class, String.class, String.class, boolean.class)
                            .newInstance(184, "pro/rentenix/runtime/host/EngineRealm", "sharedClass",
                                    "(Ljava/lang/String;)Ljava/lang/Class;", false));
                    add.invoke(prepend, loadClass("org.objectweb.asm.tree.InsnNode").getConstructor(int.class).newInstance(89));
                    add.invoke(prepend, loadClass("org.objectweb.asm.tree.JumpInsnNode").getConstructor(int.class, labelType).newInstance(198, normal));
                    add.invoke(prepend, loadClass("org.objectweb.asm.tree.InsnNode").getConstructor(int.class).newInstance(176));
                    add.invoke(prepend, normal);
                    add.invoke(prepend, loadClass("org.objectweb.asm.tree.InsnNode").getConstructor(int.class).newInstance(87));

                    Object instructions = methodType.getField("instructions").get(method);
                    // InsnList.insert with a list adds it before the method's first instruction.
                    listType.getMethod("insert", listType).invoke(instructions, prepend);
                    replacements++;
                }
            }
            // No match or more than one match stops the load, so an unexpected Knot layout fails
            // instead of producing a loader that skips the check.
            if (replacements != 1) throw new IllegalStateException("Unsupported Knot shared-class loading method");
            Object writer = writerType.getConstructor(int.class).newInstance(3);
            nodeType.getMethod("accept", visitorType).invoke(node, writer);
            return (byte[]) writerType.getMethod("toByteArray").invoke(writer);
        }
    }
}
