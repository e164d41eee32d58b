// Stand-in for Minecraft 26.2's MultiPlayerGameMode: how the player acts in a connected world.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
