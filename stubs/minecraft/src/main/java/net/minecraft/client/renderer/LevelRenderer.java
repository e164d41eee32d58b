// Stand-in for Minecraft 26.2's LevelRenderer: draws the loaded level seen from above, each block as
// the boxes of the shape the block gives, and the player's name.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class LevelRenderer {
    private static final int CELL = 48;

    public void extractLevel(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        graphics.fill(0, 0, width, height, 0xFF5E8F3C);
        int originX = width / 2, originY = height / 2;
        for (BlockPos pos : minecraft.level.blocks().keySet()) {
            int x = originX + pos.x() * CELL, y = originY + pos.z() * CELL;
            graphics.fill(x, y, x + CELL, y + CELL, 0xFF6FA04A);
            for (double[] box : minecraft.level.getShape(pos).boxes())
                graphics.fill(x + (int) (box[0] * CELL), y + (int) (box[2] * CELL), x + (int) Math.ceil(box[3] * CELL),
                        y + (int) Math.ceil(box[5] * CELL), 0xFFB5651D);
        }
        graphics.text(minecraft.font, Component.literal(minecraft.player.getGameProfile().name()), 6, 6, 0xFFFFFFFF, true);
    }
}
