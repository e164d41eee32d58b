/*
 * Describes how to launch the engine: revision, classpath, mods and game directories, and
 * arguments. The compact constructor validates the values and makes paths absolute and normalized,
 * so json, parse and withWindowSize all produce values that pass the same checks. json writes the
 * protocol 1 form, which parse reads back through the constructor, and withWindowSize returns a
 * copy with the size and fullscreen arguments replaced.
 */
package pro.rentenix.runtime.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public record EnginePlan(long revision, List<Path> classpath, Path modsDirectory, Path gameDirectory, List<String> arguments) {
  public EnginePlan {
    // Limits are checked before duplicates are removed, so the 1024 bound applies to the raw
    // classpath count.
    if (revision < 0 || classpath.isEmpty() || classpath.size() > 1024 || arguments.size() > 256) throw new IllegalArgumentException("Invalid engine plan");
    // Entries equal after normalization are collapsed, keeping the first; for example "lib/a.jar"
    // and "./lib/a.jar" become one absolute path.
    classpath = classpath.stream().map(p -> p.toAbsolutePath().normalize()).distinct().toList();
    modsDirectory = modsDirectory.toAbsolutePath().normalize();
    gameDirectory = gameDirectory.toAbsolutePath().normalize();
    arguments = List.copyOf(arguments);
    // Each argument is limited to 16,384 characters and may not contain a NUL character.
    for (String argument : arguments) if (argument == null || argument.length() > 16_384 || argument.indexOf('\0') >= 0) throw new IllegalArgumentException("Invalid engine argument");
  }
  public JsonObject json() {
    JsonObject result = new JsonObject();
    result.addProperty("protocol", 1);
    result.addProperty("revision", revision);
    result.addProperty("modsDirectory", modsDirectory.toString());
    result.addProperty("gameDirectory", gameDirectory.toString());
    JsonArray paths = new JsonArray();
    classpath.forEach(path -> paths.add(path.toString()));
    result.add("classpath", paths);
    JsonArray args = new JsonArray();
    arguments.forEach(args::add);
    result.add("arguments", args);
    return result;
  }

  /**
   * Example: ["--width","800","--height","600","--fullscreen","--demo"] with 1920, 1080 and false
   * gives ["--demo","--width","1920","--height","1080"]. Each size flag is dropped together with
   * the value after it, and "--fullscreen" is dropped too.
   */
  public EnginePlan withWindowSize(int width, int height, boolean fullscreen) {
    if (width < 1 || height < 1 || width > 32_768 || height > 32_768) throw new IllegalArgumentException("Invalid native window size");
    List<String> resized = new ArrayList<>();
    for (int index = 0; index < arguments.size(); index++) {
      String value = arguments.get(index);
      if (value.equals("--width") || value.equals("--height")) {
        index++;
        // A trailing "--width" or "--height" with no value is rejected.
        if (index >= arguments.size()) throw new IllegalArgumentException("Invalid resolution argument");
      } else if (!value.equals("--fullscreen")) resized.add(value);
    }
    resized.addAll(List.of("--width", Integer.toString(width), "--height", Integer.toString(height)));
    if (fullscreen) resized.add("--fullscreen");
    // The copy goes through the constructor, so the limit of 256 arguments is checked again.
    return new EnginePlan(revision, classpath, modsDirectory, gameDirectory, resized);
  }

  public static EnginePlan parse(JsonObject input) throws IOException {
    try {
      // intValueExact rejects values such as 1.5, so only an exact protocol 1 is accepted.
      if (input.get("protocol").getAsBigDecimal().intValueExact() != 1) throw new IllegalArgumentException("Engine protocol mismatch");
      var paths = new ArrayList<Path>();
      for (JsonElement path : input.getAsJsonArray("classpath")) paths.add(Path.of(path.getAsString()));
      var arguments = new ArrayList<String>();
      for (JsonElement value : input.getAsJsonArray("arguments")) arguments.add(value.getAsString());
      return new EnginePlan(input.get("revision").getAsBigDecimal().longValueExact(), paths, Path.of(input.get("modsDirectory").getAsString()), Path.of(input.get("gameDirectory").getAsString()), arguments);
    } catch (RuntimeException invalid) {
      // Missing fields, wrong JSON types and constructor rejections all surface as a
      // RuntimeException and are reported as IOException.
      throw new IOException("Invalid private engine plan", invalid);
    }
  }
}
