/*
 * Custom payload with id rentenix:join_response. CODEC writes the protocol as a VarInt, then
 * ticket and challenge, each limited to 43 characters, and decode reads them in that same order.
 * toString prints the protocol but replaces both string fields with a fixed word.
 */
package pro.rentenix.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record JoinResponse(int protocol, String ticket, String challenge) implements CustomPacketPayload {
    public static final Type<JoinResponse> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rentenix", "join_response"));
    public static final StreamCodec<FriendlyByteBuf, JoinResponse> CODEC = new StreamCodec<>() {
        @Override public JoinResponse decode(FriendlyByteBuf buf) {
            // Field order and the 43-character limits must match encode, or decoding misreads the
            // stream.
            return new JoinResponse(buf.readVarInt(), buf.readUtf(43), buf.readUtf(43));
        }
        @Override public void encode(FriendlyByteBuf buf, JoinResponse value) {
            buf.writeVarInt(value.protocol());
            buf.writeUtf(value.ticket(), 43);
            buf.writeUtf(value.challenge(), 43);
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    @Override public String toString() {
        // Ticket and challenge values never appear in log output.
        return "JoinResponse[protocol=" + protocol + ", ticket=redacted, challenge=redacted]";
    }
}
