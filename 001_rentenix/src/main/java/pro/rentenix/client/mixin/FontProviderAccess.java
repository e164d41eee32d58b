/*
 * Exposes a Font's private provider field through an accessor.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Font.class)
public interface FontProviderAccess {

    @Accessor("provider")
    Font.Provider rentenix$provider();
}
