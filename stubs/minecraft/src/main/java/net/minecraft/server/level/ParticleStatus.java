// Stand-in for Minecraft 26.2's ParticleStatus: only the members RenteNix calls.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
