// Stand-in for Minecraft's PackResources: one pack's namespaces and files.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface PackResources {
    Set<String> m_5698_(PackType type);

    /**
     * Opens a file of this pack, or null when the pack does not hold it.
     */
    IoSupplier m_214146_(PackType type, ResourceLocation location);

    /**
     * The files of a namespace under a directory that pass the filter.
     */
    Map<ResourceLocation, IoSupplier> listResources(PackType type, String namespace, String directory, Predicate<ResourceLocation> filter);

    String packId();

    interface IoSupplier {
        InputStream get() throws IOException;
    }
}
