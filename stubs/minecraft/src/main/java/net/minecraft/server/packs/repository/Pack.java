// Stand-in for Minecraft 26.2's Pack: only the members RenteNix calls.
package net.minecraft.server.packs.repository;

public record Pack(String getId, PackCompatibility getCompatibility, boolean isFixedPosition) {}
