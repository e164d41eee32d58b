/*
 * Exposes ConnectScreen's private constructor as a static invoker, so other client code can build
 * a connect screen from a parent screen and a failure title.
 */
package pro.rentenix.client.mixin;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ConnectScreen.class)
public interface ConnectScreenFactory {

    @Invoker("<init>")
    static ConnectScreen rentenix$create(Screen parent, Component failureTitle) {
        throw new AssertionError();
    }
}
