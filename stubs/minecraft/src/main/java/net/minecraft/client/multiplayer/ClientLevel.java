// Stand-in for Minecraft 26.2's ClientLevel: the world as the server sent it, its blocks by position.
package net.minecraft.client.multiplayer;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClientLevel implements BlockGetter {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");
    private final ClientPacketListener connection;
    private final Map<BlockPos, BlockState> blocks;

    public ClientLevel(ClientPacketListener connection, Map<BlockPos, BlockState> blocks) {
        this.connection = connection;
        this.blocks = Map.copyOf(blocks);
    }

    public Map<BlockPos, BlockState> blocks() { return blocks; }

    /** The block's own shape at pos, asked from the block as the renderer and collisions do. */
    public VoxelShape getShape(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state.getBlock().getShape(state, this, pos, CollisionContext.empty());
    }

    public void disconnect(Component reason) {
        connection.getConnection().disconnect(reason);
    }
}
