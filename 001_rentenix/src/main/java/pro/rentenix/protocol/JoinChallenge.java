/*
 * Custom payload with id rentenix:join_challenge. CODEC writes the protocol as a VarInt, then
 * spaceId, revision and challenge with maximum lengths 48, 64 and 43. Decode reads them back in
 * the same order with the same limits. toString shows only protocol and spaceId.
 */
package pro.rentenix.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record JoinChallenge(int protocol, String spaceId, String revision, String challenge) implements CustomPacketPayload {
    public static final Type<JoinChallenge> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rentenix", "join_challenge"));
    public static final StreamCodec<FriendlyByteBuf, JoinChallenge> CODEC = new StreamCodec<>() {
        @Override public JoinChallenge decode(FriendlyByteBuf buf) {
            // Reads must follow encode's order and limits exactly, or fields shift; readUtf
            // rejects strings longer than the given limit.
            return new JoinChallenge(buf.readVarInt(), buf.readUtf(48), buf.readUtf(64), buf.readUtf(43));
        }
        @Override public void encode(FriendlyByteBuf buf, JoinChallenge value) {
            buf.writeVarInt(value.protocol());
            buf.writeUtf(value.spaceId(), 48);
            buf.writeUtf(value.revision(), 64);
            buf.writeUtf(value.challenge(), 43);
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    @Override public String toString() {
        // revision and challenge are left out of logged text.
        return "JoinChallenge[protocol=" + protocol + ", spaceId=" + spaceId + "]";
    }
}
