// Stand-in for Minecraft's ResourceManager: looks files up across packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    /**
     * Every file under the directory, in every namespace, whose location passes the filter.
     */
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);
}
