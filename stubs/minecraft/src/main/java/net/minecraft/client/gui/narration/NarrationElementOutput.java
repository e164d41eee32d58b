// Stand-in for Minecraft 26.2's NarrationElementOutput: what a widget tells the narrator.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String kind, Component text);
}
