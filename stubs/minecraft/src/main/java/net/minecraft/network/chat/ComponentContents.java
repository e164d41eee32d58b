// Stand-in for Minecraft 26.2's ComponentContents: only the members RenteNix calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {}
}
