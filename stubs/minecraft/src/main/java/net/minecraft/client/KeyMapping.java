// Stand-in for Minecraft 26.2's KeyMapping: only the members RenteNix calls. A named action bound
// to a key, with the default binding it can be reset to.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int code) {
        this.name = name;
        this.defaultKey = this.key = type.getOrCreate(code);
        synchronized (ALL) {
            ALL.add(this);
            MAP.put(key, this);
        }
    }

    /** Rebuilds which mapping each key drives after bindings changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL) MAP.putIfAbsent(mapping.key, mapping);
        }
    }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public void setDown(boolean down) { this.down = down; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public boolean isDefault() { return key.equals(defaultKey); }

    public boolean same(KeyMapping other) { return key.equals(other.key); }

    public String saveString() { return key.getName(); }
}
