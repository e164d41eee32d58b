// Stand-in for Minecraft 26.2's User: only the members RenteNix calls.
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

/**
 * Unlike Minecraft's User, gives no getters for the token, xuid or client id.
 */
public class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;
    private final Optional<String> xuid;
    private final Optional<String> clientId;

    public User(String name, UUID profileId, String accessToken, Optional<String> xuid, Optional<String> clientId) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
        this.xuid = xuid;
        this.clientId = clientId;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return profileId; }
}
