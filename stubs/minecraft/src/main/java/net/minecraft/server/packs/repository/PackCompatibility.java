// Stand-in for Minecraft 26.2's PackCompatibility: only the members RenteNix calls.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    public boolean isCompatible() { return this == COMPATIBLE; }
}
