// Stand-in for Minecraft 26.2's BlockGetter: what block states are read from (a level or chunk).
package net.minecraft.world.level;

public interface BlockGetter {
}
