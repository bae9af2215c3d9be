// Stand-in for Minecraft's PackRepository: the folders of the game folder's datapacks/, as
// file/<folder>.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

public class PackRepository {
    private final Path folder;
    private final TreeMap<String, Path> available = new TreeMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    /**
     * Rescans the folder; selected packs that are gone are dropped.
     */
    public void m_10506_() {
        available.clear();
        try (Stream<Path> packs = Files.isDirectory(folder) ? Files.list(folder) : Stream.empty()) {
            // Here only folders become packs, unlike Minecraft, which also reads zip files and
            // adds built-in packs such as vanilla.
            packs.filter(Files::isDirectory).forEach(pack -> available.put("file/" + pack.getFileName(), pack));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        selected.retainAll(available.keySet());
    }

    public Collection<String> m_10514_() {
        return List.copyOf(available.keySet());
    }

    public Collection<String> m_10523_() {
        return List.copyOf(selected);
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(available::containsKey).forEach(selected::add);
    }

    public List<PackResources> openSelected() {
        return selected.stream().<PackResources>map(id -> new PathPackResources(id, available.get(id))).toList();
    }
}
