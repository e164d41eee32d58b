// Stand-in for Minecraft 26.2's Block: a kind of block.
package net.minecraft.world.level.block;

public class Block {
}
