/*
 * Connects this mod to KubeJS: it registers the event group, runs the startup registration event,
 * and rebuilds server script data on each reload. A reload runs four timed steps in order: begin
 * staging, post QUEUE to server scripts with the SERVER_STAGING scope, commit the staging, then
 * refresh the runtime data pack. The timings are logged afterwards, with inject counters added
 * only when the refresh actually ran.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.ScriptType;

public class TetraDataKubejsPlugin extends KubeJSPlugin {
    @Override
    public void registerEvents() {
        TetraDataEvents.GROUP.register();
    }

    @Override
    public void initStartup() {
        // Clearing first drops entries left from an earlier startup run, so the REGISTER event
        // starts from an empty startup scope.
        TetraScriptRegistry.clearStartup();
        TetraDataEvents.REGISTER.post(
                ScriptType.STARTUP,
                new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.STARTUP));
    }

    @Override
    public void onServerReload() {
        long totalStart = System.nanoTime();
        long beginStagingStart = System.nanoTime();
        // Begin, post and commit run in this order, so handlers posting to the SERVER_STAGING
        // scope work on a freshly begun staging. That staging is committed only after all the
        // handlers have run.
        TetraScriptRegistry.beginServerStaging();
        long beginStagingNanos = System.nanoTime() - beginStagingStart;

        long queueStart = System.nanoTime();
        TetraDataEvents.QUEUE.post(
                ScriptType.SERVER,
                new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING));
        long queueNanos = System.nanoTime() - queueStart;

        long commitStart = System.nanoTime();
        TetraScriptRegistry.commitServerStaging();
        long commitNanos = System.nanoTime() - commitStart;

        long refreshStart = System.nanoTime();
        // Passing null makes refresh use the manager from its last attach. If none has been
        // attached yet, refresh returns null and marks a refresh as pending.
        TetraRuntimeDataPackManager.RefreshStats refreshStats = TetraRuntimeDataPackManager.refresh(null);
        long refreshNanos = System.nanoTime() - refreshStart;
        long totalNanos = System.nanoTime() - totalStart;

        // A skipped refresh logs only the three staging timings and the total.
        if (refreshStats == null) {
            TetraDataKubejs.LOGGER.info(
                    "[tetra_data_kubejs] server reload timings: beginStaging={} ms, queue={} ms, commit={} ms, runtimeRefreshSkipped, total={} ms",
                    nanosToMillis(beginStagingNanos),
                    nanosToMillis(queueNanos),
                    nanosToMillis(commitNanos),
                    nanosToMillis(totalNanos));
            return;
        }

        TetraScriptRegistry.InjectStats injectStats = refreshStats.injectStats();
        TetraDataKubejs.LOGGER.info(
                "[tetra_data_kubejs] server reload timings: beginStaging={} ms, queue={} ms, commit={} ms, refresh={} ms, total={} ms",
                nanosToMillis(beginStagingNanos),
                nanosToMillis(queueNanos),
                nanosToMillis(commitNanos),
                nanosToMillis(refreshNanos),
                nanosToMillis(totalNanos));
        TetraDataKubejs.LOGGER.info(
                "[tetra_data_kubejs] tetra inject timings: entries={}, injected={}, skipped={}, validationFailed={}, refreshKnownKeys={} ms, prepareExport={} ms, normalizeValidate={} ms, addData={} ms, writeGenerated={} ms, attach={} ms, clearRuntime={} ms, injectTotal={} ms, registerNamespaces={} ms, generatedExportWritten={}",
                injectStats.totalEntries(),
                injectStats.injectedEntries(),
                injectStats.skippedEntries(),
                injectStats.validationFailedEntries(),
                nanosToMillis(injectStats.refreshKnownKeysNanos()),
                nanosToMillis(injectStats.prepareExportNanos()),
                nanosToMillis(injectStats.normalizeAndValidateNanos()),
                nanosToMillis(injectStats.addDataNanos()),
                nanosToMillis(injectStats.writeGeneratedNanos()),
                nanosToMillis(refreshStats.attachNanos()),
                nanosToMillis(refreshStats.clearRuntimeDataNanos()),
                nanosToMillis(refreshStats.injectNanos()),
                nanosToMillis(refreshStats.registerNamespacesNanos()),
                injectStats.generatedExportWritten());
    }

    @Override
    public void generateAssetJsons(AssetJsonGenerator generator) {
        // Asset generation is left entirely to the registry.
        TetraScriptRegistry.generateAssetJsons(generator);
    }

    /**
     * Formats with two decimals, e.g. 1_234_567 ns gives 1.23; the decimal separator follows the
     * default locale.
     */
    private static String nanosToMillis(long nanos) {
        return String.format("%.2f", nanos / 1_000_000.0D);
    }
}
