// Stand-in for Minecraft 26.2's FilterMode: only the members RenteNix calls.
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
