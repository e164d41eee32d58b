/*
 * Builds and installs an offline player identity derived only from the player name. offlineUUID
 * checks the name and derives a name-based UUID from it. snapshot rejects any expected UUID that
 * differs from that derivation and wraps the name and id in a User and a ProfileResult. apply runs
 * the same check, requires the game thread, then hands the name and id to the client through
 * Access, which the client object must implement. offlineFriends returns one shared FriendsService
 * that answers every friend request as unauthorized.
 */
package pro.rentenix.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.FriendsService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.response.FriendData;
import com.mojang.authlib.yggdrasil.response.PresenceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Immutable local-account snapshot and the single thread-handoff wrapper. */
public final class LiveIdentity {
    private LiveIdentity() {}

    public record Snapshot(User user, ProfileResult profile) {}

    /**
     * Implemented by the client object itself; apply casts the Minecraft instance to it and throws
     * if the cast is not possible.
     */
    public interface Access { boolean rentenix$applyOfflineIdentity(String name, UUID id); }

    public static String offlineUUID(String name) {
        // Names must be 3 to 16 ASCII letters, digits or underscores; null or anything else throws
        // before any UUID is derived.
        if (name == null || !name.matches("[A-Za-z0-9_]{3,16}")) throw new IllegalArgumentException("Invalid player name");
        // nameUUIDFromBytes hashes the prefixed UTF-8 bytes into a version 3 UUID, so the same
        // name always yields the same id string.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static Snapshot snapshot(String name, String expectedUUID) {
        String canonical = offlineUUID(name);
        // The comparison is by string, so the caller's UUID must use the lowercase hyphenated form
        // that toString produces.
        if (!canonical.equals(expectedUUID)) throw new IllegalArgumentException("Mismatched offline player UUID");
        UUID id = UUID.fromString(canonical);
        return new Snapshot(new User(name, id, "0", Optional.empty(), Optional.empty()),
            new ProfileResult(new GameProfile(id, name)));
    }

    public static boolean apply(Minecraft client, String name, String expectedUUID) {
        // Validation runs before the thread check, so a bad name or UUID throws
        // IllegalArgumentException even when called off the game thread.
        Snapshot snapshot = snapshot(name, expectedUUID);
        if (!client.isSameThread()) throw new IllegalStateException("Player identity must change on the game thread");
        if (client instanceof Access access) {
            // Only the name and UUID reach the client; the snapshot's other fields are not passed
            // on.
            return access.rentenix$applyOfflineIdentity(snapshot.user().getName(), snapshot.user().getProfileId());
        }
        throw new IllegalStateException("Live identity mixin is unavailable");
    }

    public static FriendsService offlineFriends() { return OFFLINE_FRIENDS; }

    private static final FriendsService OFFLINE_FRIENDS = new FriendsService() {
        // An empty friend list is still pushed to the consumer before the unauthorized code
        // returns, so a caller waiting on the consumer receives a value.
        @Override public ResultCode getFriendData(Consumer<FriendData> consumer) { consumer.accept(FriendData.empty()); return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode removeFriend(UUID profileId) { return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode acceptIncomingFriendRequest(UUID profileId) { return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode declineIncomingFriendRequest(UUID profileId) { return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode sendFriendRequest(String name) { return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode sendFriendRequest(UUID profileId) { return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode revokeOutgoingFriendRequest(UUID profileId) { return ResultCode.UNAUTHORIZED; }
        @Override public ResultCode updateFriendSettings(boolean receive, boolean send) { return ResultCode.UNAUTHORIZED; }
        @Override public PresenceResponse presence(String dimension) { return PresenceResponse.empty(); }
    };
}
