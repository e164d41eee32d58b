// Stand-in for Minecraft 26.2's ClientTooltipPositioner: only the members RenteNix calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height);
}
