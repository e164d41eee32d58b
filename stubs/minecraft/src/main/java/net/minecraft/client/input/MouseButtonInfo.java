// Stand-in for Minecraft 26.2's MouseButtonInfo: only the members RenteNix calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
