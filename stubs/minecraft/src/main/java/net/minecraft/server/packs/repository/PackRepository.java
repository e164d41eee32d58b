// Stand-in for Minecraft 26.2's PackRepository: only the members RenteNix calls. The built-in
// "vanilla" pack and the folders and zips in the resource pack directory, and which are selected.
// A pack's compatibility compares the pack_format of its pack.mcmeta with the game's.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class PackRepository {
    /** The resource pack format of this game version. */
    private static final int PACK_FORMAT = 80;
    private final Path directory;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    public PackRepository(Path directory) {
        this.directory = directory;
        reload();
        setSelected(List.of("vanilla"));
    }

    public void reload() {
        List<String> kept = getSelectedIds();
        available.clear();
        available.put("vanilla", new Pack("vanilla", PackCompatibility.COMPATIBLE, true));
        if (Files.isDirectory(directory))
            try (Stream<Path> packs = Files.list(directory)) {
                packs.filter(pack -> Files.isDirectory(pack) || pack.toString().endsWith(".zip")).sorted().forEach(pack -> {
                    String id = "file/" + pack.getFileName();
                    available.put(id, new Pack(id, compatibility(pack), false));
                });
            } catch (IOException failure) {
                System.err.println("Couldn't list resource packs: " + failure);
            }
        setSelected(kept);
    }

    private static PackCompatibility compatibility(Path pack) {
        try (FileSystem zip = Files.isDirectory(pack) ? null : FileSystems.newFileSystem(pack)) {
            Path meta = zip == null ? pack.resolve("pack.mcmeta") : zip.getPath("pack.mcmeta");
            int format = JsonParser.parseString(Files.readString(meta)).getAsJsonObject().getAsJsonObject("pack").get("pack_format").getAsInt();
            return format < PACK_FORMAT ? PackCompatibility.TOO_OLD : format > PACK_FORMAT ? PackCompatibility.TOO_NEW : PackCompatibility.COMPATIBLE;
        } catch (IOException | RuntimeException unreadable) {
            return PackCompatibility.TOO_OLD;
        }
    }

    public List<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    /** Selects the known packs of ids in that order; fixed-position packs stay selected. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        available.values().stream().filter(Pack::isFixedPosition).forEach(selected::add);
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !selected.contains(pack)) selected.add(pack);
        }
    }

    public Collection<Pack> getSelectedPacks() { return List.copyOf(selected); }
}
