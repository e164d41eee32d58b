// Stand-in for Minecraft 26.2's Bootstrap: only the members RenteNix calls.
package net.minecraft.server;

public final class Bootstrap {
    private Bootstrap() {}

    /** Flushes and closes standard output once the game has written its last words. */
    public static void shutdownStdout() {
        System.out.flush();
        System.out.close();
    }
}
