// Stand-in for Fabric Loader's mod container and metadata: one mod of the mods folder as its
// fabric.mod.json describes it.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.util.List;

public record ModContainerImpl(String id, List<String> clientEntrypoints, List<String> mixinConfigs)
        implements ModContainer, ModMetadata {
    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }
}
