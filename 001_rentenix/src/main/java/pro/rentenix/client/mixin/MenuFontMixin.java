package pro.rentenix.client.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.MultiLineEditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pro.rentenix.client.MenuFont;

@Mixin(MultiLineEditBox.class)
public abstract class MenuFontMixin {

    // Wrapped lines of an edit box drawn with a MenuFont keep the menu's line height.
    @Redirect(method = {"getInnerHeight", "mouseScrolled", "extractWidgetRenderState"},
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/Font;lineHeight:I"))
    private int rentenix$lineHeight(Font font) {
        return MenuFont.lineHeight(font, font.lineHeight);
    }
}
