// Stand-in for Minecraft 26.2's Overlay: something drawn over the screen, such as resource loading.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
