// Stand-in for KubeJS's VirtualKubeJSDataPack: a data pack held in memory, filled by addData.
package dev.latvian.mods.kubejs.script.data;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class VirtualKubeJSDataPack implements PackResources {
    private final boolean high;
    private final Map<ResourceLocation, String> locationToData = new HashMap<>();
    private final Map<String, String> pathToData = new HashMap<>();
    private final Set<String> namespaces = new HashSet<>();

    public VirtualKubeJSDataPack(boolean high) {
        this.high = high;
    }

    public void addData(ResourceLocation id, String content) {
        locationToData.put(id, content);
        pathToData.put("data/" + id.m_135827_() + "/" + id.m_135815_(), content);
        namespaces.add(id.m_135827_());
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        return type == PackType.SERVER_DATA ? namespaces : Set.of();
    }

    @Override
    public IoSupplier m_214146_(PackType type, ResourceLocation location) {
        String content = type == PackType.SERVER_DATA ? locationToData.get(location) : null;
        return content == null ? null : () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Minecraft's listResources hands each file to a callback and leaves filtering to the resource
     * manager; this one takes the filter itself and returns a sorted map.
     */
    @Override
    public Map<ResourceLocation, IoSupplier> listResources(PackType type, String namespace, String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, IoSupplier> found = new TreeMap<>();
        for (ResourceLocation location : locationToData.keySet()) {
            if (location.m_135827_().equals(namespace) && location.m_135815_().startsWith(directory + "/") && filter.test(location)) {
                found.put(location, m_214146_(type, location));
            }
        }
        return found;
    }

    @Override
    public String packId() {
        return "kubejs:virtual_" + (high ? "high" : "low");
    }
}
