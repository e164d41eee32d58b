// Stand-in for Minecraft 26.2's VoxelShape: a block shape, kept as the union of its boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

public record VoxelShape(List<double[]> boxes) {}
