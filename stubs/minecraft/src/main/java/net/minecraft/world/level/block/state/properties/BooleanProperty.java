// Stand-in for Minecraft 26.2's BooleanProperty: a named true/false property of block states.
package net.minecraft.world.level.block.state.properties;

public record BooleanProperty(String name) {
}
