// Stand-in for Fabric Loader's FabricLoader: only the members RenteNix calls, answered from the
// state Knot sets up (the game directory and the mods it loaded).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() { return FabricLoaderImpl.INSTANCE; }

    Path getConfigDir();

    boolean isModLoaded(String id);

    Collection<ModContainer> getAllMods();
}
