// Stand-in for Fabric API's ClientConfigurationConnectionEvents: only the members RenteNix calls.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/**
 * All three events share one listener type here, whereas Fabric API gives each event its own
 * interface.
 */
public final class ClientConfigurationConnectionEvents {
    public static final Event<Listener> INIT = event();
    public static final Event<Listener> COMPLETE = event();
    public static final Event<Listener> DISCONNECT = event();

    private ClientConfigurationConnectionEvents() {}

    @FunctionalInterface
    public interface Listener {
        void handle(ClientConfigurationPacketListenerImpl listener, Minecraft client);
    }

    private static Event<Listener> event() {
        return new Event<>(listeners -> (listener, client) -> listeners.forEach(each -> each.handle(listener, client)));
    }
}
