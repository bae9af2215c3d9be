// Stand-in for Minecraft's PathPackResources: a datapack folder read as data/<namespace>/<path>.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        try (Stream<Path> children = list(root.resolve(type.getDirectory()))) {
            // Here every subfolder counts as a namespace, unlike Minecraft, which skips and logs
            // folder names that are not valid namespaces.
            children.filter(Files::isDirectory).forEach(child -> namespaces.add(child.getFileName().toString()));
        }
        return namespaces;
    }

    @Override
    public IoSupplier m_214146_(PackType type, ResourceLocation location) {
        Path file = root.resolve(type.getDirectory()).resolve(location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public Map<ResourceLocation, IoSupplier> listResources(PackType type, String namespace, String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, IoSupplier> found = new TreeMap<>();
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        try (Stream<Path> files = Files.isDirectory(namespaceRoot.resolve(directory)) ? Files.walk(namespaceRoot.resolve(directory)) : Stream.empty()) {
            files.filter(Files::isRegularFile).forEach(file -> {
                ResourceLocation location = new ResourceLocation(namespace, namespaceRoot.relativize(file).toString().replace('\\', '/'));
                if (filter.test(location)) {
                    found.put(location, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException exception) {
            // Here a failed listing throws, unlike Minecraft, which logs the failure and returns
            // what it found.
            throw new UncheckedIOException(exception);
        }
        return found;
    }

    @Override
    public String packId() {
        return id;
    }

    private static Stream<Path> list(Path directory) {
        try {
            return Files.isDirectory(directory) ? Files.list(directory) : Stream.empty();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
