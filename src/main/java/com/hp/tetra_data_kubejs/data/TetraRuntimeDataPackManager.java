/*
 * Keeps one VirtualKubeJSDataPack for server data and hooks it into a MultiPackResourceManager, so
 * its contents are served per namespace. refresh resolves a manager and attaches the pack to it.
 * It then empties the pack's private collections through reflection, refills the pack via
 * TetraScriptRegistry.inject, and registers it with a FallbackResourceManager for each namespace,
 * timing every phase. When no manager can be resolved, refresh sets a pending flag and returns
 * null; needsRefreshAfterAttach reports that flag. Every public method is synchronized on the
 * class, guarding the shared static pack, manager and flag.
 */
package com.hp.tetra_data_kubejs.data;

import com.hp.tetra_data_kubejs.mixin.MultiPackResourceManagerAccessor;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraRuntimeDataPackManager {
    /**
     * Per-phase nanosecond timings of one refresh, plus the inject counters. totalNanos sums the
     * four phases, e.g. 2 + 5 + 40 + 3 = 50 ms, and leaves out the time spent resolving the
     * manager.
     */
    public record RefreshStats(
            TetraScriptRegistry.InjectStats injectStats,
            long attachNanos,
            long clearRuntimeDataNanos,
            long injectNanos,
            long registerNamespacesNanos) {
        public long totalNanos() {
            return attachNanos + clearRuntimeDataNanos + injectNanos + registerNamespacesNanos;
        }
    }

    // Private fields of VirtualKubeJSDataPack, accessed reflectively to clear its runtime data
    private static final Field LOCATION_TO_DATA_FIELD = findVirtualPackField("locationToData");
    /**
     * These fields are looked up once, during class initialization. If a name is not found,
     * findVirtualPackField throws and the class fails to initialize.
     */
    private static final Field PATH_TO_DATA_FIELD = findVirtualPackField("pathToData");
    private static final Field NAMESPACES_FIELD = findVirtualPackField("namespaces");
    /**
     * Created on the first attach and then reused for every later manager, so the same instance is
     * cleared and refilled on each refresh.
     */
    private static VirtualKubeJSDataPack runtimeDataPack;
    /**
     * The last manager passed to attach. resolveManager falls back to it whenever the argument is
     * not a MultiPackResourceManager, null included.
     */
    private static MultiPackResourceManager attachedManager;
    private static boolean pendingRefreshAfterAttach;

    private TetraRuntimeDataPackManager() {
    }

    public static synchronized VirtualKubeJSDataPack attach(MultiPackResourceManager resourceManager) {
        if (runtimeDataPack == null) {
            runtimeDataPack = new VirtualKubeJSDataPack(true);
        }

        attachedManager = resourceManager;
        registerNamespaces(resourceManager, runtimeDataPack);
        return runtimeDataPack;
    }

    /**
     * Clearing before inject leaves the pack holding only what this inject adds, so entries
     * dropped from scripts disappear. Registering namespaces after inject picks up namespaces that
     * the refilled pack now yields.
     */
    public static synchronized RefreshStats refresh(ResourceManager resourceManager) {
        MultiPackResourceManager manager = resolveManager(resourceManager);
        if (manager == null) {
            pendingRefreshAfterAttach = true;
            return null;
        }

        // The flag is reset as soon as a manager is found, before any of the work below runs.
        pendingRefreshAfterAttach = false;

        long attachStart = System.nanoTime();
        VirtualKubeJSDataPack pack = attach(manager);
        long attachNanos = System.nanoTime() - attachStart;

        long clearRuntimeDataStart = System.nanoTime();
        clearRuntimeData(pack);
        long clearRuntimeDataNanos = System.nanoTime() - clearRuntimeDataStart;

        long injectStart = System.nanoTime();
        TetraScriptRegistry.InjectStats injectStats = TetraScriptRegistry.inject(pack, manager, false);
        long injectNanos = System.nanoTime() - injectStart;

        long registerNamespacesStart = System.nanoTime();
        registerNamespaces(manager, pack);
        long registerNamespacesNanos = System.nanoTime() - registerNamespacesStart;

        return new RefreshStats(injectStats, attachNanos, clearRuntimeDataNanos, injectNanos, registerNamespacesNanos);
    }

    public static synchronized MultiPackResourceManager currentManager() {
        return attachedManager;
    }

    public static synchronized boolean needsRefreshAfterAttach() {
        return pendingRefreshAfterAttach;
    }

    private static MultiPackResourceManager resolveManager(ResourceManager resourceManager) {
        if (resourceManager instanceof MultiPackResourceManager multiPackResourceManager) {
            return multiPackResourceManager;
        }

        return attachedManager;
    }

    /**
     * The accessor returns the manager's own map and computeIfAbsent writes into it, so a
     * namespace first seen here gets a new FallbackResourceManager inside the live manager.
     */
    private static void registerNamespaces(MultiPackResourceManager resourceManager, VirtualKubeJSDataPack pack) {
        Map<String, FallbackResourceManager> namespacedManagers =
                ((MultiPackResourceManagerAccessor) resourceManager).tetraDataKubejs$getNamespacedManagers();

        // Creates a FallbackResourceManager when the manager has none for a namespace, then passes
        // the pack to it unless it already holds the pack.
        for (String namespace : pack.m_5698_(PackType.SERVER_DATA)) {
            FallbackResourceManager namespacedManager = namespacedManagers
                    .computeIfAbsent(namespace, key -> new FallbackResourceManager(PackType.SERVER_DATA, key));
            // The identity check keeps repeated refreshes from adding the same pack to one
            // namespace more than once.
            if (namespacedManager.m_7536_().noneMatch(registered -> registered == pack)) {
                namespacedManager.m_215377_(pack);
            }
        }
    }

    /**
     * Empties the three private collections, so the pack holds no data until inject refills it.
     */
    private static void clearRuntimeData(VirtualKubeJSDataPack pack) {
        locationToData(pack).clear();
        pathToData(pack).clear();
        namespaces(pack).clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, String> locationToData(VirtualKubeJSDataPack pack) {
        try {
            return (Map<ResourceLocation, String>) LOCATION_TO_DATA_FIELD.get(pack);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法访问 VirtualKubeJSDataPack 的 locationToData", exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> pathToData(VirtualKubeJSDataPack pack) {
        try {
            return (Map<String, String>) PATH_TO_DATA_FIELD.get(pack);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法访问 VirtualKubeJSDataPack 的 pathToData", exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> namespaces(VirtualKubeJSDataPack pack) {
        try {
            return (Set<String>) NAMESPACES_FIELD.get(pack);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法访问 VirtualKubeJSDataPack 的 namespaces", exception);
        }
    }

    /**
     * setAccessible lets the accessors above read a private field. A missing field is rethrown as
     * IllegalStateException.
     */
    private static Field findVirtualPackField(String name) {
        try {
            Field field = VirtualKubeJSDataPack.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("无法定位 VirtualKubeJSDataPack 字段: " + name, exception);
        }
    }
}
