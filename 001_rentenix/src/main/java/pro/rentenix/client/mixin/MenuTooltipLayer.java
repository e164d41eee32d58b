package pro.rentenix.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface MenuTooltipLayer {

    /**
     * The frame's deferred tooltip, which the game draws after everything else in the frame.
     */
    @Accessor("deferredTooltip")
    Runnable rentenix$getTooltip();

    @Accessor("deferredTooltip")
    void rentenix$setTooltip(Runnable tooltip);
}
