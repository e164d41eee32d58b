// Stand-in for Fabric Loader's Knot launcher: reads the class path and the mods folder, builds the
// game's class loader and boots Mixin so every mod's mixins are applied as classes are defined.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Knot {
    /** The launch the mixin service answers for; one Knot per loader that holds this class. */
    static Knot current;
    final EnvType envType;
    KnotClassLoader loader;
    private IMixinTransformer transformer;

    public Knot(EnvType envType) {
        this.envType = envType;
    }

    public ClassLoader init(String[] args) {
        if (current != null) throw new IllegalStateException("Knot is already initialized");
        int at = Arrays.asList(args).indexOf("--gameDir");
        Path gameDir = Path.of(at >= 0 && at + 1 < args.length ? args[at + 1] : ".").toAbsolutePath().normalize();
        try {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) urls.add(Path.of(entry).toUri().toURL());
            }
            List<ModContainerImpl> mods = new ArrayList<>();
            Path folder = Path.of(System.getProperty("fabric.modsFolder", gameDir.resolve("mods").toString()));
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                        mods.add(readMod(jar));
                        urls.add(jar.toUri().toURL());
                    }
                }
            }
            loader = new KnotClassLoader(this, urls.toArray(URL[]::new));
            current = this;
            FabricLoaderImpl.setup(envType, gameDir, mods, loader);
            bootMixin();
            for (ModContainerImpl mod : mods) mod.mixinConfigs().forEach(Mixins::addConfiguration);
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = MixinServiceKnot.transformerFactory.createTransformer();
            return loader;
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Knot could not start the game", failure);
        }
    }

    /**
     * Names this service to Mixin for the boot only: the services Mixin lists itself fail to load here,
     * and the properties are JVM-wide.
     */
    private static void bootMixin() {
        List<String> keys = List.of("mixin.service", "mixin.bootstrapService");
        List<String> before = keys.stream().map(System::getProperty).toList();
        try {
            keys.forEach(key -> System.setProperty(key, MixinServiceKnot.class.getName()));
            MixinBootstrap.init();
        } finally {
            for (int i = 0; i < keys.size(); i++) {
                if (before.get(i) == null) System.clearProperty(keys.get(i));
                else System.setProperty(keys.get(i), before.get(i));
            }
        }
    }

    private static ModContainerImpl readMod(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile());
             InputStream input = file.getInputStream(file.getJarEntry("fabric.mod.json"))) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> client = new ArrayList<>();
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("client")) {
                entrypoints.getAsJsonArray("client").forEach(entry -> client.add(entry.getAsString()));
            }
            List<String> mixins = new ArrayList<>();
            if (json.has("mixins")) {
                for (JsonElement entry : json.getAsJsonArray("mixins")) {
                    mixins.add((entry.isJsonObject() ? entry.getAsJsonObject().get("config") : entry).getAsString());
                }
            }
            return new ModContainerImpl(json.get("id").getAsString(), client, mixins);
        } catch (NullPointerException | IllegalStateException malformed) {
            throw new IOException("Mod " + jar.getFileName() + " has no valid fabric.mod.json", malformed);
        }
    }

    /** Packages taken from the loader that holds Knot, so the game and the service share them. */
    static boolean shared(String name) {
        return name.startsWith("net.fabricmc.loader.") || name.startsWith("net.fabricmc.api.")
                || name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.asm.")
                || name.startsWith("com.google.gson.");
    }

    /** The class file as found on the game's class path, the JDK's or the shared loader's; null if absent. */
    byte[] classBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        URL resource = loader.getResource(path);
        if (resource == null) resource = Knot.class.getClassLoader().getResource(path);
        if (resource == null) return null;
        try (InputStream input = resource.openStream()) {
            return input.readAllBytes();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** The bytes to define for a class of the game's loader, mixins applied; null if there is no such class. */
    byte[] transform(String name, byte[] original) {
        if (original == null) return transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        return transformer.transformClassBytes(name, name, original);
    }
}
