// Stand-in for Minecraft 26.2's KeyEvent: only the members RenteNix calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
