/*
 * Tears down the current world or server connection and opens a given screen, then checks that no
 * level, player or live connection remains. A transition does this teardown only when HostLink is
 * active and something of a world still exists, then requests the host transition.
 */
package pro.rentenix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;

public final class RenteNixWorld {
    private RenteNixWorld() {
    }

    /**
     * Returns the connection captured before teardown, or null if no listener existed.
     */
    public static Connection disconnect(Minecraft minecraft, Screen destination) {
        var listener = minecraft.getConnection();
        Connection connection = listener == null ? null : listener.getConnection();
        // A loaded level disconnects through itself; the raw connection is closed directly only
        // when no level exists.
        if (minecraft.level != null) {
            minecraft.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
        } else if (connection != null) {
            connection.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
        minecraft.disconnect(destination, false);
        // Any level, player, listener or still-connected captured connection left behind throws,
        // so the smoke audit never records an unfinished teardown.
        if (minecraft.level != null || minecraft.player != null || minecraft.getConnection() != null || connection != null && connection.isConnected()) {
            throw new IllegalStateException("World teardown did not finish");
        }
        SmokeAudit.worldDisconnected(minecraft, connection);
        return connection;
    }

    public static boolean transition(Minecraft minecraft) {
        // Returns false without touching the game when HostLink is not active.
        if (!HostLink.active()) return false;
        if (minecraft.level != null || minecraft.player != null || minecraft.getConnection() != null) {
            disconnect(minecraft, new RenteNixScreen(false));
        }
        // Returns whatever HostLink reports for the transition request.
        return HostLink.requestTransition();
    }
}
