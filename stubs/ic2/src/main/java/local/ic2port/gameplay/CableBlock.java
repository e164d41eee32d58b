// Stand-in for IC2's cable block: a core with an arm to each connected side, its connections one
// boolean property per direction.
package local.ic2port.gameplay;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CableBlock extends Block {
    private static final Map<Direction, BooleanProperty> CONNECTIONS = new EnumMap<>(Direction.class);

    static {
        for (Direction direction : Direction.values())
            CONNECTIONS.put(direction, new BooleanProperty(direction.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return wireShape(state, level, pos, context);
    }

    /** Built anew on every call: a 4-pixel core and the arms of the connected sides. */
    protected VoxelShape wireShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        double min = 6 / 16.0, max = 10 / 16.0;
        VoxelShape shape = Shapes.box(min, min, min, max, max, max);
        for (Direction direction : Direction.values()) {
            if (!state.getValue(CONNECTIONS.get(direction))) continue;
            shape = Shapes.or(shape, switch (direction) {
                case DOWN -> Shapes.box(min, 0, min, max, min, max);
                case UP -> Shapes.box(min, max, min, max, 1, max);
                case NORTH -> Shapes.box(min, min, 0, max, max, min);
                case SOUTH -> Shapes.box(min, min, max, max, max, 1);
                case WEST -> Shapes.box(0, min, min, min, max, max);
                case EAST -> Shapes.box(max, min, min, 1, max, max);
            });
        }
        return shape;
    }
}
