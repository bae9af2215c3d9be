// Stand-in for Minecraft's MinecraftServer (with what KubeJS adds to it): its data packs, world
// data, commands and reloadable server resources.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import dev.latvian.mods.kubejs.core.MinecraftServerKJS;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements MinecraftServerKJS {
    public record ReloadableResources(CloseableResourceManager f_206584_) {
    }

    private final PackRepository packRepository;
    private final WorldData worldData;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final List<Consumer<ResourceManager>> reloadListeners = new ArrayList<>();
    private ReloadableResources resources;

    public MinecraftServer(PackRepository packRepository, WorldData worldData) {
        this.packRepository = packRepository;
        this.worldData = worldData;
    }

    public ReloadableResources getServerResources() {
        return resources;
    }

    @Override
    public ReloadableResources kjs$getReloadableResources() {
        return resources;
    }

    public PackRepository m_129891_() {
        return packRepository;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public void addReloadListener(Consumer<ResourceManager> listener) {
        reloadListeners.add(listener);
    }

    /**
     * Builds the resources of the given packs, wrapped by KubeJS, runs the reload listeners on
     * them and makes them current.
     */
    public void reloadResources(Collection<String> selectedIds) {
        // This runs the whole reload at once on the calling thread and changes no world data.
        // Minecraft's reloadResources instead returns a CompletableFuture that finishes the reload
        // later, and it also stores the new pack selection in the world data.
        packRepository.setSelected(selectedIds);
        MultiPackResourceManager packs = new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.openSelected());
        CloseableResourceManager manager = ServerScriptManager.instance.wrapResourceManager(packs);
        reloadListeners.forEach(listener -> listener.accept(manager));
        if (resources != null) {
            resources.f_206584_().close();
        }
        resources = new ReloadableResources(manager);
    }
}
