// Stand-in for Minecraft 26.2's ClientShutdownWatchdog: only the members RenteNix calls. If the game
// has not exited some seconds after it began closing, the watchdog ends the process.
package com.mojang.blaze3d.platform;

public final class ClientShutdownWatchdog {
    private ClientShutdownWatchdog() {}

    public static void startShutdownWatchdog(long seconds) {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException exited) {
                return;
            }
            System.err.println("Client shutdown did not finish in " + seconds + " seconds; halting");
            Runtime.getRuntime().halt(1);
        }, "Client shutdown watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }
}
