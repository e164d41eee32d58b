// Stand-in for Fabric API's PayloadTypeRegistry: only the members RenteNix calls. The codec of each
// custom payload type, per protocol phase and direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() { return CLIENTBOUND_CONFIGURATION; }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() { return SERVERBOUND_CONFIGURATION; }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Payload type already registered: " + type.id());
        return type;
    }

    /**
     * Fabric API's public registry offers no lookup by identifier; this stub adds one.
     */
    public StreamCodec<? super B, ? extends CustomPacketPayload> get(Identifier id) { return codecs.get(id); }
}
