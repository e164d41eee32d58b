/*
 * Builds verified copies of a pack in a per-space, per-revision profile directory and swaps a
 * pack's config and resource files into a game directory. stage locks each spaceId/revision,
 * downloads every file into a temporary sibling directory, checks it with valid, then moves it
 * into place and keeps the old copy until that move succeeds. valid is the single test for a
 * profile, used both to reuse a staged copy and, through activate, just before applying one. apply
 * copies the game directory's config and resourcepacks into a temporary tree, removes the previous
 * pack's files, adds the new pack's files, swaps both directories in, then rewrites options.txt
 * and the rentenix-pack.json marker, undoing the swaps on failure.
 */
package pro.rentenix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static pro.rentenix.runtime.FilesStore.copy;
import static pro.rentenix.runtime.FilesStore.hash;
import static pro.rentenix.runtime.FilesStore.matches;
import static pro.rentenix.runtime.FilesStore.move;
import static pro.rentenix.runtime.FilesStore.noSymlinks;
import static pro.rentenix.runtime.FilesStore.removeTree;
import static pro.rentenix.runtime.FilesStore.safePackPath;
import static pro.rentenix.runtime.FilesStore.write;
import static pro.rentenix.runtime.JsonHttp.GSON;

/**
 * Stages packs under root/profiles/<spaceId>/<revision>, each with the shell jar at
 * mods/rentenix-client.jar, and applies a pack's config and resource files onto a game directory.
 */
final class PacksStore {
  final Path root;
  final Path shell;
  final FilesStore files;
  /**
   * One lock per "spaceId/revision" key, so two calls for the same revision run one after the
   * other while different revisions stage in parallel.
   */
  private final ConcurrentMap<String, ReentrantLock> stageLocks = new ConcurrentHashMap<>();
  static final String BASE_DIRECTORY = "_base";
  /**
   * Used by resourceOptions as the starting text when options.txt does not exist yet; the
   * resourcePacks line is then appended to it.
   */
  static final String DEFAULT_OPTIONS = "onboardAccessibility:false\nrenderDistance:12\nsimulationDistance:8\nmaxFps:120\n";

  PacksStore(Path root, Path shell, FilesStore files) {
    this.root = root;
    this.shell = shell;
    this.files = files;
  }

  /**
   * Leaves profiles/_base/mods holding only rentenix-client.jar. Every other entry is removed, and
   * the jar is recopied only when its SHA-256 or size differs from the shell. Returns the profile
   * directory, not mods.
   */
  Path base() throws IOException {
    Path mods = root.resolve("profiles").resolve(BASE_DIRECTORY).resolve("mods");
    // Runs before any directory under root is created or listed.
    noSymlinks(root, mods);
    Files.createDirectories(mods);
    try (Stream<Path> entries = Files.list(mods)) {
      for (Path entry : entries.toList())
        if (!entry.getFileName().toString().equals("rentenix-client.jar"))
          removeTree(entry);
    }
    if (!matches(mods.resolve("rentenix-client.jar"), "SHA-256", hash(shell, "SHA-256"), Files.size(shell)))
      copy(shell, mods.resolve("rentenix-client.jar"));
    return mods.getParent();
  }

  /**
   * Returns the profile directory for the manifest and stages it only if valid fails.
   * lockInterruptibly lets a thread that is waiting behind another staging of the same revision be
   * cancelled; once it gets the lock, the finished copy usually passes valid and it reports 1.0 at
   * once.
   */
  Path stage(PackManifest manifest, Consumer<Double> progress) throws IOException, InterruptedException {
    ReentrantLock stageLock = stageLocks.computeIfAbsent(manifest.spaceId() + "/" + manifest.revision(), ignored -> new ReentrantLock());
    stageLock.lockInterruptibly();
    try {
      return stageLocked(manifest, progress);
    } finally {
      stageLock.unlock();
    }
  }

  private Path stageLocked(PackManifest manifest, Consumer<Double> progress) throws IOException, InterruptedException {
    // isInterrupted only reads the flag, so the interrupt status stays set for the caller.
    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Pack staging cancelled");
    Path directory = root.resolve("profiles").resolve(manifest.spaceId()).resolve(manifest.revision());
    noSymlinks(root, directory);
    // A previously staged directory that still passes every check is reused without downloading
    // anything.
    if (valid(directory, manifest)) {
      progress.accept(1.0);
      return directory;
    }
    Path parent = directory.getParent();
    Files.createDirectories(parent);
    // The staging directory is a sibling of the target, so the final move happens within one
    // parent directory.
    Path staging = Files.createTempDirectory(parent, ".stage-");
    try {
      Files.createDirectories(staging.resolve("mods"));
      copy(shell, staging.resolve("mods/rentenix-client.jar"));
      int completed = 0;
      for (PackManifest.PackFile file : manifest.files()) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Pack staging cancelled");
        // The shell jar was just copied to this path, and a manifest entry would overwrite it. The
        // check is case-insensitive, so "MODS/RenteNix-Client.jar" is refused too.
        if (file.path().equalsIgnoreCase("mods/rentenix-client.jar")) throw new IOException("Space cannot replace the RenteNix core");
        // The blob is requested with the manifest's SHA-256 and size, then copied to the
        // manifest's relative path resolved against staging.
        Path blob = files.verified(file.url(), "SHA-256", file.sha256(), file.size());
        copy(blob, safePackPath(staging, file.path()));
        completed++;
        // With 4 files progress reports 0.25, 0.5, 0.75 and 1.0.
        progress.accept((double) completed / Math.max(1, manifest.files().size()));
      }
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Pack staging cancelled");
      write(staging.resolve("manifest.json"), GSON.toJson(manifest.source()), false);
      // The staged tree is checked by the same rules used for reuse; for example a file at
      // mods/extra.jar whose kind is not "mod" counts as an unexpected file under mods and fails
      // here.
      if (!valid(staging, manifest)) throw new IOException("Incomplete staged pack");
      // The old directory is moved to a random .replaced- name rather than deleted, so it can be
      // moved back if installing the new one fails.
      Path discarded = null;
      if (Files.exists(directory)) {
        discarded = parent.resolve(".replaced-" + UUID.randomUUID());
        move(directory, discarded);
      }
      try {
        move(staging, directory);
      } catch (IOException error) {
        if (discarded != null) move(discarded, directory);
        throw error;
      }
      // The old copy is deleted only after the new directory is in place.
      if (discarded != null) removeTree(discarded);
      progress.accept(1.0);
      return directory;
    } finally {
      // On success staging has already been moved to directory; after a failure this deletes the
      // partial tree.
      removeTree(staging);
    }
  }

  /**
   * Returns false for a missing directory, any symlink inside it, a shell jar or manifest file
   * whose SHA-256 or size differs, or any regular file under mods that is not expected there. A
   * null manifest allows only the shell jar in mods.
   */
  boolean valid(Path directory, PackManifest manifest) throws IOException {
    if (!Files.isDirectory(directory, NOFOLLOW_LINKS)) return false;
    noSymlinks(root, directory);
    try (Stream<Path> all = Files.walk(directory)) {
      if (all.anyMatch(Files::isSymbolicLink)) return false;
    }
    if (!matches(directory.resolve("mods/rentenix-client.jar"), "SHA-256", hash(shell, "SHA-256"), Files.size(shell))) return false;
    Set<Path> mods = new HashSet<>();
    // Paths are normalized so that they compare equal to the normalized paths found by the walk
    // below.
    mods.add(directory.resolve("mods/rentenix-client.jar").normalize());
    for (PackManifest.PackFile file : manifest == null ? List.<PackManifest.PackFile>of() : manifest.files()) {
      Path path = safePackPath(directory, file.path());
      if (!matches(path, "SHA-256", file.sha256(), file.size())) return false;
      // Only files of kind "mod" may sit under mods; files of other kinds are hash-checked but not
      // added to the allowed set.
      if (file.kind().equals("mod")) mods.add(path);
    }
    if (Files.exists(directory.resolve("mods")))
      try (Stream<Path> stream = Files.walk(directory.resolve("mods"))) {
        // For example a leftover mods/old.jar that is no longer in the manifest makes the profile
        // invalid, so stage rebuilds it.
        if (stream.filter(candidate -> Files.isRegularFile(candidate, NOFOLLOW_LINKS)).anyMatch(candidate -> !mods.contains(candidate.normalize()))) return false;
      }
    return true;
  }

  void activate(PackManifest manifest, Path profile, Path gameDir, PackManifest previous) throws IOException {
    // The profile is checked again right before its files are copied into the game directory.
    if (!valid(profile, manifest)) throw new IOException("Pack changed after verification");
    apply(manifest, profile, gameDir, previous);
  }

  void reset(Path gameDir, PackManifest previous) throws IOException {
    // With no previous pack nothing is touched. Otherwise apply runs without a new manifest, so it
    // deletes the previous pack's config and resource files, drops its resource entries from
    // options.txt and deletes the marker.
    if (previous != null) apply(null, null, gameDir, previous);
  }

  private void apply(PackManifest manifest, Path profile, Path gameDir, PackManifest previous) throws IOException {
    noSymlinks(root, gameDir);
    Files.createDirectories(gameDir);
    List<String> swapped = new ArrayList<>();
    Path options = gameDir.resolve("options.txt");
    noSymlinks(root, options);
    // The original text is kept for rollback; null means the file did not exist, and rollback then
    // deletes it.
    String beforeOptions = Files.exists(options) ? Files.readString(options) : null;
    boolean optionsWritten = false;
    Path stage = Files.createTempDirectory(gameDir, ".data-stage-");
    try {
      for (String name : List.of("config", "resourcepacks")) {
        Path existing = gameDir.resolve(name), next = stage.resolve(name);
        if (Files.isSymbolicLink(existing)) throw new IOException("Unsafe instance directory");
        Files.createDirectories(next);
        // Existing files are copied first so that files belonging to neither pack survive the
        // swap.
        if (Files.exists(existing)) copyTree(existing, next);
        if (previous != null) for (PackManifest.PackFile old : previous.files()) if (!old.kind().equals("mod") && old.path().startsWith(name + "/")) Files.deleteIfExists(safePackPath(stage, old.path()));
        if (manifest != null)
          for (PackManifest.PackFile file : manifest.files()) if (file.path().startsWith(name + "/")) copy(safePackPath(profile, file.path()), safePackPath(stage, file.path()));
      }
      for (String name : List.of("config", "resourcepacks")) {
        // Backups are kept inside stage so the original directories can be restored until stage is
        // removed.
        Path existing = gameDir.resolve(name), backup = stage.resolve(name + ".backup");
        if (Files.exists(existing)) move(existing, backup);
        try {
          move(stage.resolve(name), existing);
          // Records which directories were replaced, in order, so rollback undoes only those.
          swapped.add(name);
        } catch (IOException error) {
          if (Files.exists(backup)) move(backup, existing);
          throw error;
        }
      }
      // options.txt is written only after both directories are swapped, and optionsWritten is set
      // only after the write succeeds.
      write(options, resourceOptions(beforeOptions, manifest, previous), false);
      optionsWritten = true;
      Path marker = gameDir.resolve("rentenix-pack.json");
      noSymlinks(root, marker);
      // The marker holds the active manifest's source and is removed when no pack is active.
      if (manifest == null) Files.deleteIfExists(marker);
      else write(marker, GSON.toJson(manifest.source()), false);
    } catch (IOException error) {
      // Put back the swapped directories and the original options file.
      Collections.reverse(swapped);
      for (String name : swapped) {
        // The swapped-in directory is removed first; if there was no backup because the directory
        // did not exist before, it simply stays removed.
        removeTree(gameDir.resolve(name));
        if (Files.exists(stage.resolve(name + ".backup"))) move(stage.resolve(name + ".backup"), gameDir.resolve(name));
      }
      if (optionsWritten) {
        if (beforeOptions == null) Files.deleteIfExists(options);
        else write(options, beforeOptions, false);
      }
      throw error;
    } finally {
      // After success this also deletes the backups of the replaced directories.
      removeTree(stage);
    }
  }

  /**
   * Rebuilds the resourcePacks line: "vanilla" goes first, then every entry from existing
   * resourcePacks lines, minus the previous pack's resource files, plus the new pack's. Example:
   * ["vanilla","file/old.zip"] with previous resourcepacks/old.zip and new resourcepacks/new.zip
   * gives ["vanilla","file/new.zip"]. All old resourcePacks lines are merged into one line at the
   * end, and line breaks become "\n". Malformed JSON becomes an IOException.
   */
  private static String resourceOptions(String text, PackManifest manifest, PackManifest previous) throws IOException {
    List<String> lines = new ArrayList<>(Arrays.asList((text == null ? DEFAULT_OPTIONS : text).split("\\R")));
    LinkedHashSet<String> selected = new LinkedHashSet<>();
    selected.add("vanilla");
    for (String line : lines)
      if (line.startsWith("resourcePacks:")) {
        try {
          for (JsonElement element : JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) selected.add(element.getAsString());
        } catch (RuntimeException error) {
          throw new IOException("Invalid selected resource pack settings", error);
        }
      }
    if (previous != null) for (PackManifest.PackFile file : previous.files()) if (file.kind().equals("resource")) selected.remove("file/" + Path.of(file.path()).getFileName());
    if (manifest != null) for (PackManifest.PackFile file : manifest.files()) if (file.kind().equals("resource")) selected.add("file/" + Path.of(file.path()).getFileName());
    lines.removeIf(line -> line.startsWith("resourcePacks:"));
    lines.add("resourcePacks:" + GSON.toJson(selected));
    return String.join("\n", lines) + "\n";
  }

  /**
   * Files.walk lists a directory before its contents, so each directory is created before files
   * are copied into it. Any symlink aborts the copy; entries that are neither directories nor
   * regular files are skipped.
   */
  private static void copyTree(Path source, Path target) throws IOException {
    try (Stream<Path> paths = Files.walk(source)) {
      for (Path path : paths.toList()) {
        if (Files.isSymbolicLink(path)) throw new IOException("Unsafe configuration symlink");
        Path destination = target.resolve(source.relativize(path));
        if (Files.isDirectory(path)) Files.createDirectories(destination);
        else if (Files.isRegularFile(path)) Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
