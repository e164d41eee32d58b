// Stand-in for Minecraft 26.2's SoundManager: only the members RenteNix calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Options;

public class SoundManager {
    private final SoundEngine soundEngine;

    public SoundManager(Options options) {
        soundEngine = new SoundEngine();
    }

    /** The names of the output devices that can play sound. */
    public List<String> getAvailableSoundDevices() {
        List<String> devices = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo())
            if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(SourceDataLine.class))) devices.add(info.getName());
        return devices;
    }

    public void destroy() {
        soundEngine.destroy();
    }
}
