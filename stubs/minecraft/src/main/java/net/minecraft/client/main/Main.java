// Stand-in for Minecraft 26.2's client main class: reads the launcher's game arguments, runs the
// game until it stops and closes it. It returns instead of ending the process.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.ClientShutdownWatchdog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        // "--name value" pairs; a flag without a value (--fullscreen, --demo) maps to "".
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean valued = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(args[i].substring(2), valued ? args[++i] : "");
        }
        String name = options.getOrDefault("username", "Player");
        UUID id = options.containsKey("uuid") ? UUID.fromString(options.get("uuid"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        User user = new User(name, id, options.getOrDefault("accessToken", "0"),
                Optional.ofNullable(options.get("xuid")), Optional.ofNullable(options.get("clientId")));
        Minecraft minecraft = new Minecraft(new File(options.getOrDefault("gameDir", ".")), user,
                Integer.parseInt(options.getOrDefault("width", "854")), Integer.parseInt(options.getOrDefault("height", "480")),
                options.containsKey("fullscreen"), options.get("quickPlayMultiplayer"));
        try {
            minecraft.run();
        } finally {
            ClientShutdownWatchdog.startShutdownWatchdog(10);
            minecraft.close();
        }
    }
}
