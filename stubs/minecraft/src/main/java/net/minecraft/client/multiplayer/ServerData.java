// Stand-in for Minecraft 26.2's ServerData: only the members RenteNix calls.
package net.minecraft.client.multiplayer;

public record ServerData(String name, String ip, Type type) {
    public enum Type { LAN, REALM, OTHER }
}
