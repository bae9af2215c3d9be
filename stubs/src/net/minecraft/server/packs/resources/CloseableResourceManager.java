// Stand-in for Minecraft's CloseableResourceManager: a resource manager over a list of packs.
package net.minecraft.server.packs.resources;

import java.util.List;

import net.minecraft.server.packs.PackResources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    List<PackResources> listPacks();

    @Override
    void close();
}
