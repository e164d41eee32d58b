/*
 * Builds pipe voxel shapes from a block id, a connection mask and a cover mask, and caches each
 * combination under one packed int key. shape maps the id to a width index, validates the masks,
 * and for collision keeps only covers on connected sides. build unpacks the key into core
 * thickness, arms toward connected sides, and thin full-face plates for covers. Coordinates are in
 * sixteenths until box scales them to block units.
 */
package pro.rentenix.geometry;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** IC2 pipe geometry: variable core, connection arms, and inserted covers. */
public final class PipeShapeCache {
    /**
     * Key packs widthIndex << 12 | connections << 6 | covers, so each distinct combination is
     * built only once.
     */
    private static final ConcurrentHashMap<Integer, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    private PipeShapeCache() {}

    public static VoxelShape shape(String blockId, int connections, int covers, boolean collision) {
        int widthIndex = widthIndex(blockId);
        if (widthIndex < 0) {
            // An unknown or null id returns null instead of throwing, and this happens before the
            // masks are checked.
            return null;
        }
        if (connections < 0 || connections >= 64 || covers < 0 || covers >= 64) {
            throw new IllegalArgumentException("Invalid IC2 pipe connection or cover mask");
        }
        // Collision keeps a cover only where a connection exists: covers 0b11 with connections
        // 0b01 gives 0b01. Other shapes keep every cover.
        int effectiveCovers = collision ? covers & connections : covers;
        // Each mask is below 64 and fits six bits, so the fields never overlap. Example: index 2,
        // connections 1, covers 0 gives 8192 + 64 = 8256.
        int key = widthIndex << 12 | connections << 6 | effectiveCovers;
        return SHAPES.computeIfAbsent(key, PipeShapeCache::build);
    }

    private static int widthIndex(String id) {
        if (id == null) return -1;
        return switch (id) {
            case "bronze_pipe_tiny", "steel_pipe_tiny" -> 0;
            case "bronze_pipe_small", "steel_pipe_small" -> 1;
            case "bronze_pipe_medium", "steel_pipe_medium" -> 2;
            case "bronze_pipe_large", "steel_pipe_large" -> 3;
            default -> -1;
        };
    }

    private static VoxelShape build(int key) {
        // Width index 0 to 3 gives 4, 6, 8 or 10 sixteenths. For index 2, min is 4, so the core
        // spans 4 to 12.
        float thickness = 4.0F + (key >>> 12) * 2.0F;
        float min = (16.0F - thickness) / 2.0F;
        VoxelShape shape = box(min, min, min, min + thickness, min + thickness, min + thickness);
        int connections = key >>> 6 & 0x3F;
        int covers = key & 0x3F;
        for (Direction side : Direction.values()) {
            int bit = 1 << side.ordinal();
            // The axis number picks which slot of the a/b corner arrays (x, y, z) is overridden.
            int axis = side.getAxis() == Direction.Axis.X ? 0 : side.getAxis() == Direction.Axis.Y ? 1 : 2;
            if ((connections & bit) != 0) {
                double[] a = {min, min, min}, b = {min + thickness, min + thickness, min + thickness};
                // Only the side's own axis is stretched to the block edge; the other two keep the
                // core bounds.
                if (side.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
                    a[axis] = 0.0D; b[axis] = min;
                } else {
                    a[axis] = min + thickness; b[axis] = 16.0D;
                }
                shape = Shapes.or(shape, box(a[0], a[1], a[2], b[0], b[1], b[2]));
            }
            if ((covers & bit) != 0) {
                // A cover is a full-face slab 1.6 sixteenths deep, placed against the negative or
                // positive face.
                double[] a = {0.0D, 0.0D, 0.0D}, b = {16.0D, 16.0D, 16.0D};
                if (side.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
                    b[axis] = 1.6D;
                } else {
                    a[axis] = 14.4D;
                }
                shape = Shapes.or(shape, box(a[0], a[1], a[2], b[0], b[1], b[2]));
            }
        }
        return shape;
    }

    private static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0D, minY / 16.0D, minZ / 16.0D, maxX / 16.0D, maxY / 16.0D, maxZ / 16.0D);
    }
}
