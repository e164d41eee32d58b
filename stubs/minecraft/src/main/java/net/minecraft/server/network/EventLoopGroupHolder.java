// Stand-in for Minecraft 26.2's EventLoopGroupHolder: only the members RenteNix calls. One Netty
// transport, whose event loop group is made the first time a connection needs it.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.IoHandlerFactory;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.kqueue.KQueueIoHandler;
import io.netty.channel.local.LocalIoHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.function.Supplier;

public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder NIO = new EventLoopGroupHolder("NIO", NioIoHandler::newFactory);
    private static final EventLoopGroupHolder EPOLL = new EventLoopGroupHolder("Epoll", EpollIoHandler::newFactory);
    private static final EventLoopGroupHolder KQUEUE = new EventLoopGroupHolder("KQueue", KQueueIoHandler::newFactory);
    private static final EventLoopGroupHolder LOCAL = new EventLoopGroupHolder("Local", LocalIoHandler::newFactory);
    private final String name;
    private final Supplier<IoHandlerFactory> handlers;
    private volatile EventLoopGroup group;

    private EventLoopGroupHolder(String name, Supplier<IoHandlerFactory> handlers) {
        this.name = name;
        this.handlers = handlers;
    }

    /** The transport for connections to servers; this stand-in uses NIO on every platform. */
    public static EventLoopGroupHolder remote(boolean useNativeTransport) { return NIO; }

    public Class<? extends Channel> channelCls() { return NioSocketChannel.class; }

    public synchronized EventLoopGroup eventLoopGroup() {
        if (group == null)
            group = new MultiThreadIoEventLoopGroup(0, new DefaultThreadFactory("Netty " + name + " IO", true), handlers.get());
        return group;
    }
}
