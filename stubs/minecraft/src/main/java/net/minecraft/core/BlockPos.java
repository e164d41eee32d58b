// Stand-in for Minecraft 26.2's BlockPos: a block's position in the world.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {}
