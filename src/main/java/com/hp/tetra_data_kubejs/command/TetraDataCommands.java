/*
 * Registers an operator-gated command tree rooted at "hp_tetra_data_kubejs" when Forge fires the
 * command registration event, and routes each subcommand to a static handler. Both reload handlers
 * re-run KubeJS server scripts, post the queue event into a server staging scope, commit it and
 * refresh the runtime data pack; then "apply" runs a full datapack reload while "reload tetra"
 * reloads only Tetra's data stores. The export and completion handlers read the server's current
 * resources and hand them to exporters. Each handler returns 1 on success and 0 on failure,
 * sending the error to the caller and logging the exception.
 */
package com.hp.tetra_data_kubejs.command;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraGeneratedJsonExporter;
import com.hp.tetra_data_kubejs.data.TetraGeneratedKjsExporter;
import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.debug.SchematicVisibilityDebug;
import com.hp.tetra_data_kubejs.kube.TetraDataEvents;
import com.hp.tetra_data_kubejs.kube.TetraDataProbeSnippets;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;
import com.mojang.brigadier.CommandDispatcher;

import dev.latvian.mods.kubejs.core.MinecraftServerKJS;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import se.mickelus.mutil.data.DataStore;
import se.mickelus.tetra.data.DataManager;

/**
 * Subscribed on the Forge event bus, so the static event method below is found and called without
 * any manual registration.
 */
@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TetraDataCommands {

    private TetraDataCommands() {
    }

    /**
     * Called by Forge each time the dispatcher is built, which can happen more than once, so the
     * tree is registered again on each call.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it gates every subcommand below it
        // with level 2.
        dispatcher.register(Commands.m_82127_("hp_tetra_data_kubejs")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("apply")
                        .executes(context -> apply(context.getSource())))
                .then(Commands.m_82127_("reload")
                        .then(Commands.m_82127_("tetra")
                                .executes(context -> reloadTetra(context.getSource()))))
                .then(Commands.m_82127_("schematic_debug")
                        .then(Commands.m_82127_("on")
                                .executes(context -> setSchematicDebug(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setSchematicDebug(context.getSource(), false)))
                        .then(Commands.m_82127_("toggle")
                                .executes(context -> toggleSchematicDebug(context.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(context -> schematicDebugStatus(context.getSource()))))
                .then(Commands.m_82127_("export_kjs")
                        .executes(context -> exportKjs(context.getSource())))
                .then(Commands.m_82127_("export_kjs_grouped")
                        .executes(context -> exportGroupedKjs(context.getSource())))
                .then(Commands.m_82127_("export_generated")
                        .executes(context -> exportGenerated(context.getSource())))
                .then(Commands.m_82127_("reload_completions")
                        .executes(context -> reloadCompletions(context.getSource()))));
    }

    /**
     * Reloads scripts and stages the queue first, and only on success starts a full datapack
     * reload. Returns 0 without touching anything if KubeJS has not created its server script
     * manager yet.
     */
    private static int apply(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerScriptManager manager = ServerScriptManager.instance;
        if (manager == null) {
            source.m_81352_(Component.m_237113_("KubeJS server script manager is not ready yet."));
            return 0;
        }

        try {
            // Takes the resource manager from KubeJS's reloadable resources, the same source that
            // reloadTetra uses, while the export handlers use getServerResources().
            ResourceManager resourceManager =
                    ((MinecraftServerKJS) server).kjs$getReloadableResources().f_206584_();
            reloadServerScriptsAndQueue(manager, resourceManager);
        } catch (Throwable throwable) {
            TetraDataKubejs.LOGGER.error("Failed to apply queued Tetra server_scripts data", throwable);
            source.m_81352_(Component.m_237113_("Failed to reload KubeJS server_scripts. Check kubejs/logs and latest.log."));
            return 0;
        }

        // The true flag lets the success message also go to other operators and the log, not just
        // the caller.
        source.m_288197_(() -> Component.m_237113_("Reloaded KubeJS server_scripts and staged hp_TetraDataEvents.queue(...). Running datapack reload..."), true);
        // Passes the selection built by discoverNewPacks, so packs added on disk since the last
        // reload are enabled by the reload.
        ReloadCommand.m_138235_(discoverNewPacks(server), source);
        return 1;
    }

    /**
     * Rescans the pack repository, starts from the currently selected ids in their order, then
     * appends each available id that the world's data configuration does not list as disabled.
     * Example: selected [vanilla, modA], available [vanilla, modA, newPack, oldPack], disabled
     * [oldPack] gives [vanilla, modA, newPack]. The LinkedHashSet keeps that order and drops
     * duplicates.
     */
    private static Collection<String> discoverNewPacks(MinecraftServer server) {
        server.m_129891_().m_10506_();
        Collection<String> selected = new LinkedHashSet<>(server.m_129891_().m_10523_());
        WorldData worldData = server.m_129910_();
        Collection<String> disabled = worldData.m_6645_().f_244096_().m_45855_();
        for (String id : server.m_129891_().m_10514_()) {
            if (!disabled.contains(id) && !selected.contains(id)) {
                selected.add(id);
            }
        }
        return selected;
    }

    /**
     * Sets the debug flag to the given value and echoes the new state to operators.
     */
    private static int setSchematicDebug(CommandSourceStack source, boolean enabled) {
        SchematicVisibilityDebug.setEnabled(enabled);
        source.m_288197_(() -> Component.m_237113_("加工台 schematic 调试日志已" + (enabled ? "开启" : "关闭") + "。"), true);
        return 1;
    }

    /**
     * Uses the state returned by toggle() for the message, so the message shows the new value
     * rather than the previous one.
     */
    private static int toggleSchematicDebug(CommandSourceStack source) {
        boolean enabled = SchematicVisibilityDebug.toggle();
        source.m_288197_(() -> Component.m_237113_("加工台 schematic 调试日志已" + (enabled ? "开启" : "关闭") + "。"), true);
        return 1;
    }

    /**
     * Read-only query; passing false keeps the reply to the caller only.
     */
    private static int schematicDebugStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("加工台 schematic 调试日志当前为"
                + (SchematicVisibilityDebug.isEnabled() ? "开启" : "关闭") + "状态。"), false);
        return 1;
    }

    /**
     * Exports from the resources currently loaded on the server and reports the summary's file
     * count and output root.
     */
    private static int exportKjs(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraGeneratedKjsExporter.ExportSummary summary = TetraGeneratedKjsExporter.export(resourceManager);
            source.m_288197_(() -> Component.m_237113_("已导出 " + summary.total()
                    + " 个 tetra 数据文件为 KJS 脚本，输出目录："
                    + summary.root()), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export tetra datapack jsons as KJS scripts", exception);
            source.m_81352_(Component.m_237113_("导出 tetra 数据到 KJS 脚本失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Same flow as exportKjs but grouped by schematic outcome; only the output root is reported.
     */
    private static int exportGroupedKjs(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraGeneratedKjsExporter.ExportSummary summary = TetraGeneratedKjsExporter.exportGroupedBySchematicOutcome(resourceManager);
            source.m_288197_(() -> Component.m_237113_("已按 schematic outcome 分组导出 KJS 脚本，输出目录："
                    + summary.root()), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export grouped tetra KJS scripts", exception);
            source.m_81352_(Component.m_237113_("按 schematic outcome 分组导出 KJS 脚本失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Checks Tetra's DataManager before the KubeJS manager, so a missing Tetra manager is reported
     * first. Unlike apply, it skips the full datapack reload and re-runs prepare and apply on each
     * Tetra data store directly.
     */
    private static int reloadTetra(CommandSourceStack source) {
        DataManager dataManager = DataManager.instance;
        if (dataManager == null) {
            source.m_81352_(Component.m_237113_("Tetra 数据管理器尚未初始化。"));
            return 0;
        }

        try {
            ServerScriptManager manager = ServerScriptManager.instance;
            if (manager == null) {
                source.m_81352_(Component.m_237113_("KubeJS server script manager is not ready yet."));
                return 0;
            }

            ResourceManager resourceManager =
                    ((MinecraftServerKJS) source.m_81377_()).kjs$getReloadableResources().f_206584_();
            // Script reload, staging and runtime pack refresh happen before the store loop, so
            // every store prepares against the resource manager as it is after the refresh.
            reloadServerScriptsAndQueue(manager, resourceManager);
            for (DataStore<?> dataStore : tetraDataStores(dataManager)) {
                reloadDataStore(dataStore, resourceManager);
            }
            source.m_288197_(() -> Component.m_237113_("已重载 KubeJS server_scripts 并单独重载 Tetra 数据。"), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to reload tetra data stores only", exception);
            source.m_81352_(Component.m_237113_("单独重载 Tetra 数据失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Writes the generated JSON and reports exported, skipped and validation-failed counts to the
     * caller, then logs per-phase timings converted to milliseconds.
     */
    private static int exportGenerated(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraScriptRegistry.InjectStats stats = TetraScriptRegistry.exportGeneratedJson(resourceManager);
            source.m_288197_(() -> Component.m_237113_("已导出 " + stats.injectedEntries()
                    + " 个 tetra JSON 到 " + TetraGeneratedJsonExporter.root()
                    + "，跳过 " + stats.skippedEntries()
                    + " 个，校验失败 " + stats.validationFailedEntries() + " 个。"), true);
            TetraDataKubejs.LOGGER.info(
                    "[tetra_data_kubejs] export generated timings: entries={}, exported={}, skipped={}, validationFailed={}, refreshKnownKeys={} ms, prepareExport={} ms, normalizeValidate={} ms, writeGenerated={} ms, total={} ms",
                    stats.totalEntries(),
                    stats.injectedEntries(),
                    stats.skippedEntries(),
                    stats.validationFailedEntries(),
                    nanosToMillis(stats.refreshKnownKeysNanos()),
                    nanosToMillis(stats.prepareExportNanos()),
                    nanosToMillis(stats.normalizeAndValidateNanos()),
                    nanosToMillis(stats.writeGeneratedNanos()),
                    nanosToMillis(stats.totalNanos()));
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export generated tetra jsons", exception);
            source.m_81352_(Component.m_237113_("导出 tetra generated JSON 失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Order matters: scripts are reloaded first so the handlers they register see the queue event,
     * staging begins before the event is posted with the SERVER_STAGING scope, and the commit
     * follows it. Only after that is the runtime data pack refreshed against the given resource
     * manager.
     */
    private static void reloadServerScriptsAndQueue(ServerScriptManager manager, ResourceManager resourceManager) {
        manager.reload(resourceManager);
        TetraScriptRegistry.beginServerStaging();
        TetraDataEvents.QUEUE.post(
                ScriptType.SERVER,
                new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING)
        );
        TetraScriptRegistry.commitServerStaging();

        TetraRuntimeDataPackManager.RefreshStats refreshStats = TetraRuntimeDataPackManager.refresh(resourceManager);
        // A null refresh result is treated as fatal; the exception reaches the caller's catch
        // block, which reports the failure and returns 0.
        if (refreshStats == null) {
            throw new IllegalStateException("当前资源管理器不支持刷新脚本化 Tetra 数据包");
        }
        TetraScriptRegistry.InjectStats injectStats = refreshStats.injectStats();
        TetraDataKubejs.LOGGER.info(
                "[tetra_data_kubejs] command reload tetra timings: entries={}, injected={}, skipped={}, validationFailed={}, refreshKnownKeys={} ms, normalizeValidate={} ms, addData={} ms, attach={} ms, clearRuntime={} ms, injectTotal={} ms, registerNamespaces={} ms, total={} ms",
                injectStats.totalEntries(),
                injectStats.injectedEntries(),
                injectStats.skippedEntries(),
                injectStats.validationFailedEntries(),
                nanosToMillis(injectStats.refreshKnownKeysNanos()),
                nanosToMillis(injectStats.normalizeAndValidateNanos()),
                nanosToMillis(injectStats.addDataNanos()),
                nanosToMillis(refreshStats.attachNanos()),
                nanosToMillis(refreshStats.clearRuntimeDataNanos()),
                nanosToMillis(refreshStats.injectNanos()),
                nanosToMillis(refreshStats.registerNamespacesNanos()),
                nanosToMillis(refreshStats.totalNanos()));
    }

    /**
     * Regenerates typings from the current server resources and then writes the ProbeJS snippets;
     * if the first step throws, the snippets are not written.
     */
    private static int reloadCompletions(CommandSourceStack source) {
        try {
            ResourceManager resourceManager = source.m_81377_().getServerResources().f_206584_();
            TetraScriptRegistry.updateTypings(resourceManager);
            TetraDataProbeSnippets.writeSnippets();
            source.m_288197_(() -> Component.m_237113_("已重新生成 tetra_data_kubejs 补全和 ProbeJS 片段。"), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to reload tetra_data_kubejs completions", exception);
            source.m_81352_(Component.m_237113_("重新生成 tetra_data_kubejs 补全失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Reads Tetra's private "dataStores" array by reflection. Arrays.asList gives a fixed-size
     * list backed by that array, not a copy. Reflection failures are rethrown as
     * IllegalStateException, which reloadTetra's catch block handles.
     */
    private static List<DataStore<?>> tetraDataStores(DataManager dataManager) {
        try {
            Field field = DataManager.class.getDeclaredField("dataStores");
            field.setAccessible(true);
            DataStore<?>[] stores = (DataStore<?>[]) field.get(dataManager);
            return Arrays.asList(stores);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("无法读取 Tetra 数据仓库列表", exception);
        }
    }

    /**
     * Runs the two-step reload by hand: the map returned by prepare is passed straight to apply.
     * The inactive profiler is passed to both, so no profiling data is recorded.
     */
    private static void reloadDataStore(DataStore<?> dataStore, ResourceManager resourceManager) throws Exception {
        Method prepareMethod = findMethod(dataStore.getClass(), "prepare", ResourceManager.class, ProfilerFiller.class);
        Method applyMethod = findMethod(dataStore.getClass(), "apply", Map.class, ResourceManager.class, ProfilerFiller.class);

        Map<?, ?> prepared = (Map<?, ?>) prepareMethod.invoke(dataStore, resourceManager, InactiveProfiler.f_18554_);
        applyMethod.invoke(dataStore, prepared, resourceManager, InactiveProfiler.f_18554_);
    }

    /**
     * Walks from the given class up through its superclasses, because getDeclaredMethod only sees
     * methods declared on that exact class. The first match, starting from the most derived class,
     * wins. If no class up to Object declares it, throws with only the method name.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Divides by one million as a double and keeps two decimals, for example 1_234_567 ns gives
     * "1.23". The format uses the default locale, so the decimal separator can vary.
     */
    private static String nanosToMillis(long nanos) {
        return String.format("%.2f", nanos / 1_000_000D);
    }
}
