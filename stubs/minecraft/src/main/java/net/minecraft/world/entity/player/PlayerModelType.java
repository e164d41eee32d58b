// Stand-in for Minecraft 26.2's PlayerModelType: only the members RenteNix calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
