// Stand-in for Minecraft's FallbackResourceManager: the packs of one namespace, the last pushed winning.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class FallbackResourceManager implements ResourceManager {
    private final List<PackResources> fallbacks = new ArrayList<>();
    private final PackType type;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    /**
     * A pack is pushed without a filter, so, unlike Minecraft, no pack can hide the files of the
     * packs below it.
     */
    public void m_215377_(PackResources pack) {
        fallbacks.add(pack);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = fallbacks.size() - 1; i >= 0; i--) {
            PackResources.IoSupplier supplier = fallbacks.get(i).m_214146_(type, location);
            if (supplier != null) {
                return Optional.of(new Resource(fallbacks.get(i), supplier));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (PackResources pack : fallbacks) {
            pack.listResources(type, namespace, directory, filter)
                    .forEach((location, supplier) -> found.put(location, new Resource(pack, supplier)));
        }
        return found;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return fallbacks.stream();
    }
}
