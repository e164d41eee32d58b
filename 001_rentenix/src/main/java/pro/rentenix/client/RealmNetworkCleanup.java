/*
 * Stops the event loop groups that are held in the four static holders reached through a mixin
 * accessor. `shutdownExisting` acts only when `HostLink.active()` is true. It collects each
 * holder's existing group and hands them all to `shutdown`.
 */
package pro.rentenix.client;

import io.netty.channel.EventLoopGroup;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.network.EventLoopGroupHolder;

import pro.rentenix.client.mixin.EventLoopHolderAccess;

public final class RealmNetworkCleanup {
  private RealmNetworkCleanup() {
  }

  public static void shutdownExisting() {
    if (!HostLink.active()) {
      return;
    }
    EventLoopGroupHolder[] holders = {
      EventLoopHolderAccess.rentenix$nio(),
      EventLoopHolderAccess.rentenix$epoll(),
      EventLoopHolderAccess.rentenix$kqueue(),
      EventLoopHolderAccess.rentenix$local()
    };
    EventLoopGroup[] groups = new EventLoopGroup[holders.length];
    for (int index = 0; index < holders.length; index++) {
      // The cast goes through `Object` because the compiler sees no relation between the holder
      // class and the accessor interface.
      groups[index] = ((EventLoopHolderAccess) (Object) holders[index]).rentenix$existingGroup();
    }
    shutdown(groups);
  }

  static int shutdown(EventLoopGroup... groups) {
    // The identity set shuts down a group shared by several holders only once and skips null
    // groups. The return value is the number of distinct groups.
    Set<EventLoopGroup> existing = Collections.newSetFromMap(new IdentityHashMap<>());
    for (EventLoopGroup group : groups) {
      if (group != null && existing.add(group)) {
        // This uses a zero quiet period and a 5-second timeout. The call only starts termination;
        // the returned future is not awaited.
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS);
      }
    }
    return existing.size();
  }
}
