// Stand-in for the IC2 mod's block registration: its machines and cables under the ic2 namespace.
package local.ic2port;

import local.ic2port.gameplay.CableBlock;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class Ic2Blocks implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        for (String machine : new String[] {"machine", "generator", "macerator"})
            BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("ic2", machine), new Block());
        for (String cable : new String[] {"copper_cable", "copper_cable_1", "gold_cable_2", "iron_cable_3", "detector_cable"})
            BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("ic2", cable), new CableBlock());
    }
}
