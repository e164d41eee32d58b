// Stand-in for Fabric API's client configuration networking hooks into the game: the game's
// configuration listener calls these where Fabric API's mixins would run. Payloads are decoded and
// answered with the codecs registered in PayloadTypeRegistry.
package net.fabricmc.fabric.impl.networking.client;

import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketFrames;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationHooks {
    private ClientConfigurationHooks() {}

    public static void init(ClientConfigurationPacketListenerImpl listener, Minecraft client) {
        ClientConfigurationConnectionEvents.INIT.invoker().handle(listener, client);
    }

    public static void complete(ClientConfigurationPacketListenerImpl listener, Minecraft client) {
        ClientConfigurationConnectionEvents.COMPLETE.invoker().handle(listener, client);
    }

    public static void disconnect(ClientConfigurationPacketListenerImpl listener, Minecraft client) {
        ClientConfigurationConnectionEvents.DISCONNECT.invoker().handle(listener, client);
    }

    /** A payload of a type with no registered codec is ignored, as one with no receiver is. */
    public static void receive(ClientConfigurationPacketListenerImpl listener, Minecraft client, Connection connection,
            Identifier type, FriendlyByteBuf fields) {
        var codec = PayloadTypeRegistry.clientboundConfiguration().get(type);
        if (codec == null) return;
        PacketSender sender = new PacketSender() {
            @Override public void sendPacket(CustomPacketPayload payload) {
                @SuppressWarnings("unchecked")
                var encoder = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundConfiguration()
                        .get(payload.type().id());
                if (encoder == null) throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
                connection.send(PacketFrames.CUSTOM_PAYLOAD, PacketFrames.payload(payload, encoder));
            }

            @Override public void disconnect(Component reason) { connection.disconnect(reason); }
        };
        ClientConfigurationNetworking.receive(codec.decode(fields), new ClientConfigurationNetworking.Context(client, listener,
                sender, new PacketContext(Map.of(PacketContext.CONNECTION, connection))));
    }
}
