// Stand-in for Minecraft 26.2's Registry: only the members RenteNix calls. Values by identifier, in
// registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public synchronized T register(Identifier id, T value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration: " + id);
        keys.put(value, id);
        return value;
    }

    public synchronized Identifier getKey(T value) { return keys.get(value); }

    /**
     * Unknown ids give null here; Minecraft's defaulted block registry gives air.
     */
    public synchronized T get(Identifier id) { return byId.get(id); }

    @Override
    public synchronized Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }
}
