/*
 * Checks the cable and pipe shape caches: how block ids map to insulation and width, that shapes
 * are shared per key, and the exact boxes produced for a connection mask. Masks use one bit per
 * Direction ordinal, so valid values run from 0 to 63.
 */
package pro.rentenix.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class ShapeCacheTest {
    /** Boxes in pixels. */
    static List<List<Double>> boxes(VoxelShape shape) {
        return shape.boxes().stream().map(box -> Arrays.stream(box).map(v -> Math.round(v * 160) / 10.0).boxed().toList()).toList();
    }

    @Test void cableIdsGiveInsulationAndWidth() {
        // A trailing "_2" gives insulation 2, while "_4" and no suffix give 0; an empty id throws.
        assertEquals(2, CableShapeCache.insulation("copper_cable_2"));
        assertEquals(0, CableShapeCache.insulation("copper_cable_4"));
        assertEquals(0, CableShapeCache.insulation("glass_fibre_cable"));
        // Width depends on material and insulation, for example iron at insulation 2 is 10 and tin
        // at 1 is 6; insulation 4 throws.
        assertEquals(10, CableShapeCache.width("iron_cable", 2));
        assertEquals(3, CableShapeCache.width("gold_cable", 0));
        assertEquals(8, CableShapeCache.width("splitter_cable", 0));
        assertEquals(6, CableShapeCache.width("tin_cable", 1));
        assertThrows(IllegalArgumentException.class, () -> CableShapeCache.insulation(""));
        assertThrows(IllegalArgumentException.class, () -> CableShapeCache.width("tin_cable", 4));
    }

    @Test void cableShapesAreSharedPerWidthAndMask() {
        // Shapes are cached by width and mask, not by material, so copper 1, tin 1 and iron 0
        // share one instance.
        var shape = CableShapeCache.shape("copper_cable", 1, 5);
        assertSame(shape, CableShapeCache.shape("tin_cable", 1, 5));
        assertSame(shape, CableShapeCache.shape("iron_cable", 0, 5));
        assertNotSame(shape, CableShapeCache.shape("copper_cable", 1, 6));
        assertNotSame(shape, CableShapeCache.shape("copper_cable", 0, 5));
        // A 10-wide core spans 3 to 13 pixels, and the east arm runs from 13 to the face at 16.
        assertEquals(List.of(List.of(3.0, 3.0, 3.0, 13.0, 13.0, 13.0), List.of(13.0, 3.0, 3.0, 16.0, 13.0, 13.0)),
            boxes(CableShapeCache.shape("iron_cable", 2, 1 << Direction.EAST.ordinal())));
        // All six bits give a core plus six arms, seven boxes in all.
        assertEquals(7, CableShapeCache.shape("tin_cable", 0, 63).boxes().size());
        assertThrows(IllegalArgumentException.class, () -> CableShapeCache.shape("copper_cable", 1, 64));
        assertThrows(IllegalArgumentException.class, () -> CableShapeCache.shape("copper_cable", 1, -1));
    }

    @Test void pipeCollisionKeepsOnlyCoversOnConnectedSides() {
        // The arguments are id, connection mask, cover mask and a flag. With the flag set, covers
        // on unconnected sides are dropped, so covers 4 with connections 3 matches no covers and
        // covers 5 matches covers 1. Bronze and steel of one size share shapes.
        var plain = PipeShapeCache.shape("bronze_pipe_small", 3, 0, false);
        assertSame(plain, PipeShapeCache.shape("steel_pipe_small", 3, 4, true));
        assertNotSame(plain, PipeShapeCache.shape("steel_pipe_small", 3, 4, false));
        assertSame(PipeShapeCache.shape("bronze_pipe_small", 3, 1, false), PipeShapeCache.shape("bronze_pipe_small", 3, 5, true));
        assertNotSame(plain, PipeShapeCache.shape("bronze_pipe_large", 3, 0, false));
        // A medium pipe has a core from 4 to 12, an arm from 4 down to 0, and with the flag clear
        // an unconnected UP cover remains as a full-face plate from 14.4 to 16.
        assertEquals(List.of(List.of(4.0, 4.0, 4.0, 12.0, 12.0, 12.0), List.of(4.0, 0.0, 4.0, 12.0, 4.0, 12.0), List.of(0.0, 14.4, 0.0, 16.0, 16.0, 16.0)),
            boxes(PipeShapeCache.shape("steel_pipe_medium", 1 << Direction.DOWN.ordinal(), 1 << Direction.UP.ordinal(), false)));
        // Ids that are not pipes, and null, give null, while an unknown size with a cover mask of
        // 64 throws.
        assertNull(PipeShapeCache.shape("copper_cable", 99, 99, false));
        assertNull(PipeShapeCache.shape(null, 0, 0, true));
        assertThrows(IllegalArgumentException.class, () -> PipeShapeCache.shape("bronze_pipe_tiny", 0, 64, false));
    }
}
