// Stand-in for Minecraft 26.2's TranslatableContents: only the members RenteNix calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String getKey, Object[] getArgs) implements ComponentContents {
    /** No language table in the stand-in: a key reads as itself. */
    @Override public String text() { return getKey; }
}
