/*
 * Intercepts the cable block's wireShape and returns a shape from CableShapeCache instead of
 * building one. It packs the six connection properties into a bit mask and looks up the registry
 * paths of this block and of the state's block. The first path is the cache id, and the insulation
 * is derived from the second. The mixin is pseudo and unmapped, so it targets the class and method
 * by their plain names.
 */
package pro.rentenix.client.mixin;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pro.rentenix.geometry.CableShapeCache;

/**
 * Replaces the cable's wire shape with a cached one keyed by its connection mask.
 */
@Pseudo
@Mixin(targets = "local.ic2port.gameplay.CableBlock", remap = false)
public abstract class Ic2CableShapeMixin {

    @Shadow @Final private static Map<Direction, BooleanProperty> CONNECTIONS;

    @Inject(method = "wireShape(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void rentenix$cachedWire(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> callback) {
        int mask = 0;
        // Bit n is set when the direction with ordinal n is connected: DOWN (0) and EAST (5)
        // connected give mask 0b100001, which is 33.
        for (Direction direction : Direction.values())
            if (state.getValue(CONNECTIONS.get(direction))) mask |= 1 << direction.ordinal();
        String id = BuiltInRegistries.BLOCK.getKey((Block) (Object) this).getPath();
        // When the state belongs to another block, that block's path picks the insulation, while
        // this block's path still names the cache entry.
        String stateId = state.getBlock() == (Object) this
                ? id
                : BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        callback.setReturnValue(CableShapeCache.shape(id, CableShapeCache.insulation(stateId), mask));
    }
}
