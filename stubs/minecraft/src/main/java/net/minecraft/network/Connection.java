// Stand-in for Minecraft 26.2's Connection: one TCP connection to a server on a Netty event loop and
// the listener its packets go to. Packets and the end of the connection are handled on the game
// thread.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

public class Connection extends SimpleChannelInboundHandler<ByteBuf> {
    private final Executor gameThread;
    private volatile Channel channel;
    private volatile Object packetListener;
    private volatile boolean connected = true;
    private volatile Component disconnectReason;

    public Connection(Executor gameThread) {
        this.gameThread = gameThread;
    }

    public static ChannelFuture connect(InetSocketAddress address, EventLoopGroupHolder holder, Connection connection) {
        return new Bootstrap().group(holder.eventLoopGroup()).channel(holder.channelCls())
                .handler(new ChannelInitializer<Channel>() {
                    @Override protected void initChannel(Channel channel) {
                        connection.channel = channel;
                        PacketFrames.install(channel.pipeline());
                        channel.pipeline().addLast("packet_handler", connection);
                    }
                }).connect(address);
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        if (!connected) context.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        // Queued behind the packets already read, so a server's own reason is handled first.
        gameThread.execute(() -> disconnect(Component.translatable("disconnect.endOfStream")));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        disconnect(Component.literal(cause.toString()));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, ByteBuf frame) {
        ByteBuf packet = frame.retainedDuplicate();
        gameThread.execute(() -> {
            try {
                FriendlyByteBuf fields = new FriendlyByteBuf(packet);
                if (connected && packetListener instanceof PacketListener listener) listener.handlePacket(fields.readVarInt(), fields);
            } finally {
                packet.release();
            }
        });
    }

    public void send(int id, Consumer<FriendlyByteBuf> fields) {
        Channel open = channel;
        // Sending while not connected throws here; Minecraft's Connection queues the packet until
        // the channel is open.
        if (!connected || open == null) throw new IllegalStateException("Not connected");
        open.writeAndFlush(PacketFrames.frame(id, fields));
    }

    public SocketAddress getRemoteAddress() {
        Channel open = channel;
        return open == null ? null : open.remoteAddress();
    }

    /**
     * Always false in this stub; Minecraft's gives true for the in-memory channel to the
     * integrated server.
     */
    public boolean isMemoryConnection() { return false; }

    public boolean isConnected() { return connected; }

    public Object getPacketListener() { return packetListener; }

    public void setListener(Object listener) { packetListener = listener; }

    /** Closes the channel now; the listener hears of it on the game thread. */
    public void disconnect(Component reason) {
        synchronized (this) {
            if (!connected) return;
            disconnectReason = reason;
            connected = false;
        }
        Channel open = channel;
        if (open != null) open.close();
        gameThread.execute(() -> {
            if (packetListener instanceof PacketListener listener) listener.onDisconnect(disconnectReason);
        });
    }
}
