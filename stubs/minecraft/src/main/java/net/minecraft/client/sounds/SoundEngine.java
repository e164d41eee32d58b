// Stand-in for Minecraft 26.2's SoundEngine: the sound system and the thread it runs on.
package net.minecraft.client.sounds;

public class SoundEngine {
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
    private boolean loaded = true;

    public void destroy() {
        loaded = false;
    }
}
