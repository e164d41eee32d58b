// Stand-in for Minecraft 26.2's TransferState: what a server transfer carries over (cookies).
package net.minecraft.client.multiplayer;

import java.util.Map;

public record TransferState(Map<String, byte[]> cookies) {}
