/*
 * Builds and caches block-space voxel shapes for cables. insulation reads a level from the id's
 * last character, and width turns the id prefix and that level into a thickness in sixteenths of a
 * block. shape validates the mask and uses that width as the cache key. On first use of a width,
 * build creates a 64-entry array indexed by a six-bit connection mask; later calls on any thread
 * reuse it.
 */
package pro.rentenix.geometry;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared cable geometry, mask decoding, and clean 64-shape cache. */
public final class CableShapeCache {
    /**
     * Keyed by width in sixteenths. Each value is the full array for masks 0 to 63, built once by
     * build when that width is first requested.
     */
    private static final ConcurrentHashMap<Integer, VoxelShape[]> SHAPES = new ConcurrentHashMap<>();

    private CableShapeCache() {}

    public static int insulation(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Missing IC2 cable ID");
        }
        char suffix = id.charAt(id.length() - 1);
        // Only a trailing digit 0 to 3 counts; "x_2" gives 2, while "x_5" or "x" gives 0.
        return suffix >= '0' && suffix <= '3' ? suffix - '0' : 0;
    }

    public static int width(String id, int insulation) {
        if (id == null || id.isEmpty() || insulation < 0 || insulation > 3) {
            throw new IllegalArgumentException("Invalid IC2 cable geometry");
        }
        // An unmatched prefix falls back to 4. Example: "gold_cable1" with insulation 1 gives 3 +
        // 1 * 2 = 5.
        int widthBase = id.startsWith("iron_") ? 6
                : id.startsWith("gold_") ? 3
                : id.startsWith("detector_") || id.startsWith("splitter_") ? 8
                : 4;
        return widthBase + insulation * 2;
    }

    public static VoxelShape shape(String id, int insulation, int connections) {
        if (connections < 0 || connections >= 64) {
            throw new IllegalArgumentException("Invalid IC2 cable connections");
        }
        // width validates id and insulation before the lookup, so bad input throws before anything
        // is built or cached.
        return SHAPES.computeIfAbsent(width(id, insulation), CableShapeCache::build)[connections];
    }

    private static VoxelShape[] build(int width) {
        // Centres the core in the block; width 6 gives 5/16 to 11/16, and an odd width such as 5
        // gives 5.5/16 to 10.5/16.
        double min = (8.0D - width / 2.0D) / 16.0D;
        double max = (8.0D + width / 2.0D) / 16.0D;
        VoxelShape middle = Shapes.box(min, min, min, max, max, max);
        VoxelShape[] arms = new VoxelShape[6];
        for (Direction direction : Direction.values()) {
            // Each arm keeps the core's cross-section and runs from the core face to the block
            // edge on its own axis.
            arms[direction.ordinal()] = switch (direction) {
                case DOWN -> Shapes.box(min, 0.0D, min, max, min, max);
                case UP -> Shapes.box(min, max, min, max, 1.0D, max);
                case NORTH -> Shapes.box(min, min, 0.0D, max, max, min);
                case SOUTH -> Shapes.box(min, min, max, max, max, 1.0D);
                case WEST -> Shapes.box(0.0D, min, min, min, max, max);
                case EAST -> Shapes.box(max, min, min, 1.0D, max, max);
            };
        }

        VoxelShape[] result = new VoxelShape[64];
        for (int mask = 0; mask < result.length; mask++) {
            VoxelShape shape = middle;
            for (Direction direction : Direction.values()) {
                // Bit i selects the direction with ordinal i. Mask 0 is the core alone, 63 has all
                // six arms, and mask 5 (bits 0 and 2) adds DOWN and NORTH.
                if ((mask & 1 << direction.ordinal()) != 0) {
                    shape = Shapes.or(shape, arms[direction.ordinal()]);
                }
            }
            result[mask] = shape;
        }
        return result;
    }
}
