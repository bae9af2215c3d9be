// Stand-in for Minecraft's MultiPackResourceManager: a FallbackResourceManager per namespace, later
// packs winning. It implements the mod's accessor, as the accessor mixin makes it do in the game.
package net.minecraft.server.packs.resources;

import com.hp.tetra_data_kubejs.mixin.MultiPackResourceManagerAccessor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager, MultiPackResourceManagerAccessor {
    private final Map<String, FallbackResourceManager> f_203794_ = new TreeMap<>();
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                f_203794_.computeIfAbsent(namespace, key -> new FallbackResourceManager(type, key)).m_215377_(pack);
            }
        }
    }

    @Override
    public Map<String, FallbackResourceManager> tetraDataKubejs$getNamespacedManagers() {
        return f_203794_;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        FallbackResourceManager manager = f_203794_.get(location.m_135827_());
        return manager == null ? Optional.empty() : manager.m_213713_(location);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        f_203794_.values().forEach(manager -> found.putAll(manager.m_214159_(directory, filter)));
        return found;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return packs.stream();
    }

    /**
     * This closes none of its packs, unlike Minecraft, whose manager closes each of its packs.
     */
    @Override
    public void close() {
    }
}
