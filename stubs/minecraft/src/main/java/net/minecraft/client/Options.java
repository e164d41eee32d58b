// Stand-in for Minecraft 26.2's Options: only the members RenteNix calls. Options are read from and
// written to options.txt in the game directory, one "key:value" line each.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

/**
 * Registers each option in one insertion-ordered map as the fields initialise, so load and save
 * walk the options by key. Unlike Minecraft's Options, it writes no data version line and runs no
 * data fixing on what it loads.
 */
public class Options {
    private static final Gson GSON = new Gson();
    private final File file;
    private final Map<String, OptionInstance<?>> all = new LinkedHashMap<>();
    private final EnumMap<SoundSource, OptionInstance<Double>> soundSources = new EnumMap<>(SoundSource.class);
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();
    private final OptionInstance<Boolean> showSubtitles = bool("showSubtitles", false);
    private final OptionInstance<Boolean> directionalAudio = bool("directionalAudio", false);
    private final OptionInstance<String> soundDevice = add(new OptionInstance<>("soundDevice", "", OptionInstance.any(), s -> s));
    private final OptionInstance<Integer> guiScale = add(new OptionInstance<>("guiScale", 0,
            value -> value != null && value >= 0 ? java.util.Optional.of(value) : java.util.Optional.empty(), Integer::valueOf));
    private final OptionInstance<Integer> renderDistance = integer("renderDistance", 12, 2, 32, 1);
    private final OptionInstance<Integer> simulationDistance = integer("simulationDistance", 12, 5, 32, 1);
    private final OptionInstance<Integer> framerateLimit = integer("maxFps", 120, 10, 260, 10);
    private final OptionInstance<Double> gamma = unit("gamma", 0.5);
    private final OptionInstance<Double> entityDistanceScaling = add(new OptionInstance<>("entityDistanceScaling", 1.0,
            new OptionInstance.DoubleRange(0.5, 5.0), Double::valueOf));
    private final OptionInstance<ParticleStatus> particles = add(new OptionInstance<>("particles", ParticleStatus.ALL,
            OptionInstance.any(), ParticleStatus::valueOf));
    private final OptionInstance<Boolean> enableVsync = bool("enableVsync", true);
    private final OptionInstance<Boolean> entityShadows = bool("entityShadows", true);
    private final OptionInstance<Double> sensitivity = unit("mouseSensitivity", 0.5);
    private final OptionInstance<Boolean> rawMouseInput = bool("rawMouseInput", true);
    private final OptionInstance<Boolean> invertMouseX = bool("invertXMouse", false);
    private final OptionInstance<Boolean> invertMouseY = bool("invertYMouse", false);
    private final OptionInstance<Boolean> toggleSprint = bool("toggleSprint", false);
    private final OptionInstance<Boolean> toggleCrouch = bool("toggleCrouch", false);
    private final OptionInstance<Integer> fov = integer("fov", 70, 30, 110, 1);
    private final OptionInstance<Double> screenEffectScale = unit("screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = unit("fovEffectScale", 1.0);
    private final OptionInstance<Double> damageTiltStrength = unit("damageTiltStrength", 1.0);
    private final OptionInstance<Double> darknessEffectScale = unit("darknessEffectScale", 1.0);
    private final OptionInstance<Boolean> bobView = bool("bobView", true);
    private final OptionInstance<Boolean> autoJump = bool("autoJump", false);
    private final OptionInstance<Boolean> rotateWithMinecart = bool("rotateWithMinecart", false);
    private final OptionInstance<Boolean> forceUnicodeFont = bool("forceUnicodeFont", false);
    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyInventory = key("key.inventory", GLFW.GLFW_KEY_E);
    public final KeyMapping keySwapOffhand = key("key.swapOffhand", GLFW.GLFW_KEY_F);
    public final KeyMapping keyDrop = key("key.drop", GLFW.GLFW_KEY_Q);
    public final KeyMapping keyChat = key("key.chat", GLFW.GLFW_KEY_T);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1);
    /**
     * Holds only these thirteen mappings, so load and save touch no others; Minecraft's Options
     * also binds keys such as the hotbar slots.
     */
    public final KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
        keySprint, keyDrop, keyInventory, keyChat, keySwapOffhand};

    /**
     * Takes only the game directory, where Minecraft's constructor also takes the Minecraft
     * instance; it still loads options.txt before returning.
     */
    public Options(File gameDirectory) {
        file = new File(gameDirectory, "options.txt");
        for (SoundSource source : SoundSource.values())
            soundSources.put(source, unit("soundCategory_" + source.getName(), 1.0));
        load();
    }

    private <T> OptionInstance<T> add(OptionInstance<T> option) {
        all.put(option.key, option);
        return option;
    }

    private OptionInstance<Boolean> bool(String key, boolean initial) {
        return add(new OptionInstance<>(key, initial, OptionInstance.any(), Boolean::valueOf));
    }

    private OptionInstance<Integer> integer(String key, int initial, int min, int max, int step) {
        return add(new OptionInstance<>(key, initial, new OptionInstance.IntRange(min, max, step), Integer::valueOf));
    }

    private OptionInstance<Double> unit(String key, double initial) {
        return add(new OptionInstance<>(key, initial, new OptionInstance.DoubleRange(0, 1), Double::valueOf));
    }

    private static KeyMapping key(String name, int code) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code);
    }

    public static boolean isSoundDeviceDefault(String device) { return device.isEmpty(); }

    public File getFile() { return file; }

    public void load() {
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                try {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String key = line.substring(0, colon), value = line.substring(colon + 1);
                    OptionInstance<?> option = all.get(key);
                    if (option != null) option.load(value);
                    else if (key.equals("resourcePacks")) resourcePacks = GSON.fromJson(value, new TypeToken<List<String>>() {}.getType());
                    else if (key.equals("incompatibleResourcePacks"))
                        incompatibleResourcePacks = GSON.fromJson(value, new TypeToken<List<String>>() {}.getType());
                    else for (KeyMapping mapping : keyMappings)
                        if (key.equals("key_" + mapping.getName())) mapping.setKey(InputConstants.getKey(value));
                } catch (RuntimeException failure) {
                    System.err.println("Failed to load option " + line + ": " + failure);
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException failure) {
            System.err.println("Failed to load options: " + failure);
        }
    }

    public void save() {
        StringBuilder text = new StringBuilder();
        all.forEach((key, option) -> text.append(key).append(':').append(option.get()).append('\n'));
        text.append("resourcePacks:").append(GSON.toJson(resourcePacks)).append('\n');
        text.append("incompatibleResourcePacks:").append(GSON.toJson(incompatibleResourcePacks)).append('\n');
        for (KeyMapping mapping : keyMappings) text.append("key_").append(mapping.getName()).append(':').append(mapping.saveString()).append('\n');
        try {
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // A failed write is rethrown to the caller here, whereas Minecraft's Options logs the
            // failure and carries on.
            throw new UncheckedIOException(failure);
        }
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) { return soundSources.get(source); }

    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public OptionInstance<Boolean> directionalAudio() { return directionalAudio; }
    public OptionInstance<String> soundDevice() { return soundDevice; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Boolean> rawMouseInput() { return rawMouseInput; }
    public OptionInstance<Boolean> invertMouseX() { return invertMouseX; }
    public OptionInstance<Boolean> invertMouseY() { return invertMouseY; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> damageTiltStrength() { return damageTiltStrength; }
    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> autoJump() { return autoJump; }
    public OptionInstance<Boolean> rotateWithMinecart() { return rotateWithMinecart; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
}
