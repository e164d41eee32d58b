// Stand-in for Fabric API's PacketContext: only the members RenteNix calls. Values that come with a
// packet, such as the connection it arrived on.
package net.fabricmc.fabric.api.networking.v1.context;

import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.network.Connection;

public final class PacketContext {
    public static final Key<Connection> CONNECTION = new Key<>("connection");
    private final Map<Key<?>, Object> values;

    public PacketContext(Map<Key<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    public record Key<T>(String name) {}

    @SuppressWarnings("unchecked")
    public <T> T orElseThrow(Key<T> key) {
        Object value = values.get(key);
        if (value == null) throw new NoSuchElementException("No " + key.name() + " in packet context");
        return (T) value;
    }
}
