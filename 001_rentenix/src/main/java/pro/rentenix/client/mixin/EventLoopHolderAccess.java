/*
 * Gives static access to the EventLoopGroupHolder constants NIO, EPOLL, KQUEUE and LOCAL, and
 * instance access to a holder's group field, so other code can reach the netty event loop group
 * that a holder already has.
 */
package pro.rentenix.client.mixin;

import io.netty.channel.EventLoopGroup;

import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EventLoopGroupHolder.class)
public interface EventLoopHolderAccess {

    @Accessor("NIO")
    static EventLoopGroupHolder rentenix$nio() {
        throw new AssertionError();
    }

    @Accessor("EPOLL")
    static EventLoopGroupHolder rentenix$epoll() {
        throw new AssertionError();
    }

    @Accessor("KQUEUE")
    static EventLoopGroupHolder rentenix$kqueue() {
        throw new AssertionError();
    }

    @Accessor("LOCAL")
    static EventLoopGroupHolder rentenix$local() {
        throw new AssertionError();
    }

    @Accessor("group")
    EventLoopGroup rentenix$existingGroup();
}
