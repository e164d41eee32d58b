// Stand-in for Minecraft 26.2's packet framing and packet ids, shared with the stand-in game server:
// each frame is a 4-byte length, then the packet id as a VarInt and the packet's fields. A custom
// payload carries its type id and the bytes its own codec writes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketFrames {
    /** Client to server: player name and UUID. */
    public static final int HELLO = 0;
    /** Both ways: payload type id, then the payload as its codec writes it. */
    public static final int CUSTOM_PAYLOAD = 1;
    /** Server to client: player name and UUID, then the blocks of the world (id, x, y, z,
     * and each property as name and 0 or 1). */
    public static final int LOGIN = 2;
    /** Both ways: the reason as text. */
    public static final int DISCONNECT = 3;

    private PacketFrames() {}

    public static void install(ChannelPipeline pipeline) {
        pipeline.addLast("splitter", new LengthFieldBasedFrameDecoder(1 << 21, 0, 4, 0, 4));
        pipeline.addLast("prepender", new LengthFieldPrepender(4));
    }

    public static ByteBuf frame(int id, Consumer<FriendlyByteBuf> fields) {
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        buffer.writeVarInt(id);
        fields.accept(buffer);
        return bytes;
    }

    /** A custom payload's fields: its type id, then what its codec writes. */
    public static <T extends CustomPacketPayload> Consumer<FriendlyByteBuf> payload(T payload, StreamCodec<FriendlyByteBuf, T> codec) {
        return buffer -> {
            buffer.writeUtf(payload.type().id().toString(), 256);
            codec.encode(buffer, payload);
        };
    }
}
