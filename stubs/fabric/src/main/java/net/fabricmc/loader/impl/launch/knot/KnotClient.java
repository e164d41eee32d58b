// Stand-in for Fabric Loader's client main class: the plain launch without a host starts Knot and
// runs the game's main class through the loader Knot returns.
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.EnvType;

import java.lang.reflect.InvocationTargetException;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) throws Throwable {
        ClassLoader game = new Knot(EnvType.CLIENT).init(args);
        Thread.currentThread().setContextClassLoader(game);
        try {
            game.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }
}
