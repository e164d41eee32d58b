// Stand-in for authlib's FriendData: only the members RenteNix calls.
package com.mojang.authlib.yggdrasil.response;

import java.util.List;
import java.util.UUID;

public record FriendData(List<UUID> friends, List<UUID> incoming, List<UUID> outgoing) {
    public static FriendData empty() { return new FriendData(List.of(), List.of(), List.of()); }
}
