// Stand-in for authlib's PresenceResponse: only the members RenteNix calls.
package com.mojang.authlib.yggdrasil.response;

import java.util.Map;
import java.util.UUID;

public record PresenceResponse(Map<UUID, String> presence) {
    public static PresenceResponse empty() { return new PresenceResponse(Map.of()); }
}
