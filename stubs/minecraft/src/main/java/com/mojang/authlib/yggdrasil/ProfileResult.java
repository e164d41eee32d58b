// Stand-in for authlib's ProfileResult: only the members RenteNix calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {}
