// Stand-in for Minecraft 26.2's ServerAddress: only the members RenteNix calls.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    /** "host", "host:port" or "[ipv6]:port"; the port defaults to 25565. */
    public static ServerAddress parseString(String text) {
        String host = text;
        int port = 25565;
        int colon = text.lastIndexOf(':');
        if (colon > 0 && colon > text.lastIndexOf(']') && text.indexOf(':') == colon) {
            host = text.substring(0, colon);
            port = Integer.parseInt(text.substring(colon + 1));
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return new ServerAddress(host, port);
    }
}
