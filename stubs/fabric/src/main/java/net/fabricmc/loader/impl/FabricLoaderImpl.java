// Stand-in for Fabric Loader's loader state: what Knot found (side, game directory, mods) and the
// client entry points, which the game runs through runClientEntrypoints.
package net.fabricmc.loader.impl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private EnvType envType;
    private Path gameDir;
    private List<ModContainerImpl> mods = List.of();
    private ClassLoader gameLoader;
    private boolean started;

    private FabricLoaderImpl() {}

    public static void setup(EnvType envType, Path gameDir, List<ModContainerImpl> mods, ClassLoader gameLoader) {
        INSTANCE.envType = envType;
        INSTANCE.gameDir = gameDir;
        INSTANCE.mods = List.copyOf(mods);
        INSTANCE.gameLoader = gameLoader;
    }

    /**
     * Called by the game once it is ready for mods: creates every mod's client entry point through
     * the game's class loader and initializes it, in mod order. Later calls do nothing.
     */
    public static synchronized void runClientEntrypoints() {
        if (INSTANCE.started || INSTANCE.envType != EnvType.CLIENT) return;
        INSTANCE.started = true;
        for (ModContainerImpl mod : INSTANCE.mods) {
            for (String name : mod.clientEntrypoints()) {
                try {
                    Class<?> type = Class.forName(name, true, INSTANCE.gameLoader);
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Entry point " + name + " of mod " + mod.id() + " failed", failure);
                }
            }
        }
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.id().equals(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }
}
