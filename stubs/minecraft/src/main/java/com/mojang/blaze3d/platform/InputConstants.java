// Stand-in for Minecraft 26.2's InputConstants: only the members RenteNix calls. Keys are named
// "key.keyboard.<name>" or "key.mouse.<name>", as options.txt stores them.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_SPACE = 32, KEY_RETURN = 257, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264,
            KEY_UP = 265, KEY_HOME = 268, KEY_END = 269, KEY_NUMPADENTER = 335;
    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    static {
        String[] specials = {"32 space", "39 apostrophe", "44 comma", "45 minus", "46 period", "47 slash",
            "59 semicolon", "61 equal", "91 left.bracket", "92 backslash", "93 right.bracket", "96 grave.accent",
            "256 escape", "257 enter", "258 tab", "259 backspace", "260 insert", "261 delete", "262 right",
            "263 left", "264 down", "265 up", "266 page.up", "267 page.down", "268 home", "269 end",
            "280 caps.lock", "281 scroll.lock", "282 num.lock", "283 print.screen", "284 pause",
            "330 keypad.decimal", "331 keypad.divide", "332 keypad.multiply", "333 keypad.subtract",
            "334 keypad.add", "335 keypad.enter", "336 keypad.equal", "340 left.shift", "341 left.control",
            "342 left.alt", "343 left.win", "344 right.shift", "345 right.control", "346 right.alt",
            "347 right.win", "348 menu"};
        for (String entry : specials) NAMES.put(Integer.parseInt(entry.split(" ")[0]), entry.split(" ")[1]);
        for (char c = '0'; c <= '9'; c++) NAMES.put((int) c, String.valueOf(c));
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put((int) c, String.valueOf(Character.toLowerCase(c)));
        for (int i = 0; i < 25; i++) NAMES.put(290 + i, "f" + (i + 1));
        for (int i = 0; i < 10; i++) NAMES.put(320 + i, "keypad." + i);
        for (int code : NAMES.keySet()) Type.KEYSYM.getOrCreate(code);
    }

    private InputConstants() {}

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        if (name.startsWith("key.mouse.")) {
            String button = name.substring(10);
            return Type.MOUSE.getOrCreate(switch (button) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> Integer.parseInt(button) - 1;
            });
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** Not computeIfAbsent: naming the first key initializes InputConstants, which makes a key too. */
        public synchronized Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(this, value, name(value));
                keys.put(value, key);
                BY_NAME.put(key.getName(), key);
            }
            return key;
        }

        private String name(int code) {
            return switch (this) {
                case MOUSE -> "key.mouse." + switch (code) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(code + 1);
                };
                case SCANCODE -> "scancode." + code;
                case KEYSYM -> "key.keyboard." + NAMES.getOrDefault(code, code == -1 ? "unknown" : String.valueOf(code));
            };
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        /** The name's last part in words, "key.keyboard.left.shift" reading "Left Shift". */
        public Component getDisplayName() {
            // The text is built as a literal from the key's name. Minecraft instead gives a
            // translatable component or the keyboard layout's own key name.
            String[] words = name.replaceFirst("^key\\.(keyboard|mouse)\\.", "").split("\\.");
            StringBuilder text = new StringBuilder();
            for (String word : words)
                text.append(text.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            return Component.literal(text.toString());
        }

        @Override public String toString() { return name; }
    }
}
