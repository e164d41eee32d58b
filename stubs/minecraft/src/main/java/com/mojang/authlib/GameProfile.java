// Stand-in for authlib's GameProfile, as Minecraft 26.2 uses it: only the members RenteNix calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
