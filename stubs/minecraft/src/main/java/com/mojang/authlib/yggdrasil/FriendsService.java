// Stand-in for authlib's FriendsService: only the members RenteNix calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.yggdrasil.response.FriendData;
import com.mojang.authlib.yggdrasil.response.PresenceResponse;

import java.util.UUID;
import java.util.function.Consumer;

public interface FriendsService {
    enum ResultCode { SUCCESS, UNAUTHORIZED, FAILED }

    ResultCode getFriendData(Consumer<FriendData> consumer);

    ResultCode removeFriend(UUID profileId);

    ResultCode acceptIncomingFriendRequest(UUID profileId);

    ResultCode declineIncomingFriendRequest(UUID profileId);

    ResultCode sendFriendRequest(String name);

    ResultCode sendFriendRequest(UUID profileId);

    ResultCode revokeOutgoingFriendRequest(UUID profileId);

    ResultCode updateFriendSettings(boolean receive, boolean send);

    PresenceResponse presence(String dimension);
}
