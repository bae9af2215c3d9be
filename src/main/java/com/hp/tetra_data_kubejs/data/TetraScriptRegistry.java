/*
 * Collects scripted Tetra data entries and translations in a startup state and a server state, and
 * feeds their merged view into a virtual data pack, a generated-JSON export, lang asset files and
 * typing generation. Server edits go into a staging state that only commitServerStaging copies
 * into the active state, so a reload calls beginServerStaging, then registers entries, then
 * commits. Every merged snapshot layers server-active data over startup data. Known-key tables
 * refreshed from a ResourceManager feed typing output and the improvement alias rewrite done
 * during injection. Translation lookups read a lazily built merged cache that the registry
 * mutators clear.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * All state is static. The public mutators and queries lock the class, while inject,
 * exportGeneratedJson, generateAssetJsons and updateTypings lock only inside the helpers they
 * call, so state may change between those helper calls.
 */
public final class TetraScriptRegistry {
    /**
     * Result of one inject or export run. The three entry counters sum to totalEntries when the
     * loop completes, because each entry ends as skipped, failed validation, or injected/exported.
     * Each timing is a sum of System.nanoTime differences across entries.
     */
    public record InjectStats(
        int totalEntries,
        int injectedEntries,
        int skippedEntries,
        int validationFailedEntries,
        long refreshKnownKeysNanos,
        long prepareExportNanos,
        long normalizeAndValidateNanos,
        long addDataNanos,
        long writeGeneratedNanos,
        boolean generatedExportWritten
    ) {
        /**
         * Sums the five phase timings; for example 2 ms refresh, 0 prepare, 5 ms
         * normalize/validate, 1 ms addData and 0 write give 8 ms.
         */
        public long totalNanos() {
            return refreshKnownKeysNanos
                + prepareExportNanos
                + normalizeAndValidateNanos
                + addDataNanos
                + writeGeneratedNanos;
        }
    }

    /**
     * Only these two scopes can be written by callers; the active server state has no Scope value
     * and is filled only by commitServerStaging.
     */
    public enum Scope {
        STARTUP,
        SERVER_STAGING
    }

    /**
     * Startup-script registrations, merged first in every snapshot.
     */
    private static final RegistryState STARTUP = new RegistryState();
    /**
     * Last committed server data; it is merged after STARTUP, so its values override startup ones.
     */
    private static final RegistryState SERVER_ACTIVE = new RegistryState();
    /**
     * Collects registrations during a server reload and is never read by snapshots, so the
     * previous active data keeps serving until commit.
     */
    private static final RegistryState SERVER_STAGING = new RegistryState();

    /**
     * One TreeSet of path-derived keys per completion directory, replaced as a whole by
     * refreshKnownKeys; its key set therefore always matches createKnownKeysMap.
     */
    private static final Map<String, SortedSet<String>> KNOWN_KEYS = createKnownKeysMap();
    /**
     * The KNOWN_* tables below hold values read from resources only; the snapshot methods add
     * scripted entries on top of them.
     */
    private static final SortedSet<String> KNOWN_EFFECT_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_ATTRIBUTE_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MODULE_VARIANT_KEYS = new TreeSet<>();
    /**
     * Normalized module key to the variant keys found in that module file.
     */
    private static final Map<String, SortedSet<String>> KNOWN_MODULE_VARIANTS_BY_MODULE = new LinkedHashMap<>();
    private static final SortedSet<String> KNOWN_IMPROVEMENT_GROUPS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MATERIAL_IMPROVEMENT_KEYS = new TreeSet<>();
    /**
     * Path-derived improvement key to the single data key in that file; files with zero or several
     * distinct keys add no alias.
     */
    private static final Map<String, String> IMPROVEMENT_PATH_KEY_ALIASES = new LinkedHashMap<>();
    /**
     * Null means stale; cachedTranslations rebuilds it from STARTUP and SERVER_ACTIVE on the next
     * read.
     */
    private static Map<String, LinkedHashMap<String, String>> TRANSLATION_CACHE = null;

    /**
     * Run only by commitServerStaging, while the class lock is held.
     */
    private static Runnable ON_TRANSLATIONS_CHANGED = null;

    private TetraScriptRegistry() {
    }

    /**
     * Also resets the startup debug flag to unset; the translation callback is not run here.
     */
    public static synchronized void clearStartup() {
        STARTUP.clear();
        invalidateCaches();
    }

    /**
     * Only staging is cleared, so a reload that fails before commit leaves the active server data
     * unchanged.
     */
    public static synchronized void beginServerStaging() {
        SERVER_STAGING.clear();
    }

    /**
     * Active is rebuilt from staging with new entry objects and new translation maps, then the
     * cache is dropped before the callback runs, so a callback that calls findTranslation sees the
     * committed data.
     */
    public static synchronized void commitServerStaging() {
        SERVER_ACTIVE.copyFrom(SERVER_STAGING);
        invalidateCaches();
        notifyTranslationsChanged();
    }

    /**
     * Returns the same stored object for the same normalized directory and key, so repeated calls
     * accumulate into one entry that the caller then edits in place.
     */
    public static synchronized ScriptedTetraEntry entry(Scope scope, String directory, String key) {
        invalidateCaches();
        return state(scope).entry(directory, key);
    }

    public static synchronized void addTranslation(Scope scope, String language, String fullKey, String value) {
        state(scope).addTranslation(language, fullKey, value);
        invalidateCaches();
    }

    /**
     * Applies to every language stored in the given scope.
     */
    public static synchronized void remapTranslation(Scope scope, String oldFullKey, String newFullKey) {
        state(scope).remapTranslation(oldFullKey, newFullKey);
        invalidateCaches();
    }

    /**
     * Re-registers the entry under its new key and folds in any entry already stored under the old
     * or new key.
     */
    public static synchronized void remapEntryKey(Scope scope, ScriptedTetraEntry entry, String oldKey, String newKey) {
        state(scope).remapEntryKey(entry, oldKey, newKey);
        invalidateCaches();
    }

    /**
     * Checks only the given scope, unlike findTranslation, which reads the merged startup and
     * server view.
     */
    public static synchronized boolean hasTranslation(Scope scope, String language, String fullKey) {
        return state(scope).hasTranslation(language, fullKey);
    }

    /**
     * Stores an explicit flag; isDebugOutputEnabled prefers the active server flag over the
     * startup one.
     */
    public static synchronized void setDebugOutput(Scope scope, boolean enabled) {
        state(scope).setDebugOutput(enabled);
    }

    // ==================== 运行时国际化 API ====================

    /**
     * 查找指定语言下的翻译文本。
     *
     * @param language 语言代码，如 "zh_cn"、"en_us"
     * @param fullKey  完整翻译键
     * @return 翻译文本，未找到时返回 null
     */
    public static synchronized String findTranslation(String language, String fullKey) {
        // A null language falls back to "zh_cn"; others are trimmed and lower-cased, so " EN_US "
        // finds en_us.
        String normalizedLanguage = normalizeLanguage(language);
        LinkedHashMap<String, String> translations = cachedTranslations().get(normalizedLanguage);
        // Both an unknown language and an unknown key give null.
        return translations == null ? null : translations.get(fullKey);
    }

    /**
     * 获取所有已注册的翻译（按语言分组）。
     *
     * @return 语言 → (翻译键 → 翻译文本) 的映射
     */
    public static synchronized Map<String, Map<String, String>> getAllTranslations() {
        // Each per-language map is copied, so callers cannot change the shared cache through the
        // result.
        Map<String, LinkedHashMap<String, String>> cache = cachedTranslations();
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : cache.entrySet()) {
            result.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return result;
    }

    /**
     * 设置翻译变更时的回调。
     */
    public static synchronized void setOnTranslationsChangedCallback(Runnable callback) {
        // Replaces any previous callback; passing null turns notification off.
        ON_TRANSLATIONS_CHANGED = callback;
    }

    private static void notifyTranslationsChanged() {
        if (ON_TRANSLATIONS_CHANGED != null) {
            ON_TRANSLATIONS_CHANGED.run();
        }
    }

    /**
     * Known keys are refreshed first because the materials normalization reads
     * IMPROVEMENT_PATH_KEY_ALIASES. Then each entry of one merged snapshot is built, normalized
     * for its directory, validated, added to the pack and optionally exported.
     */
    public static InjectStats inject(VirtualKubeJSDataPack pack, ResourceManager resourceManager, boolean writeGeneratedJson) {
        long refreshKnownKeysStart = System.nanoTime();
        refreshKnownKeys(resourceManager);
        long refreshKnownKeysNanos = System.nanoTime() - refreshKnownKeysStart;
        // The snapshot is fixed for this run; registrations made during the loop are not seen.
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        long prepareExportNanos = 0L;
        if (writeGeneratedJson) {
            long prepareExportStart = System.nanoTime();
            // Export preparation runs once, before any writeEntry call, and only when export is
            // requested.
            TetraGeneratedJsonExporter.prepareExports(entries);
            prepareExportNanos = System.nanoTime() - prepareExportStart;
        }
        // Read once per run, so a flag change during the loop does not affect it.
        boolean debugOutput = isDebugOutputEnabled();
        long normalizeAndValidateNanos = 0L;
        long addDataNanos = 0L;
        long writeGeneratedNanos = 0L;
        int injectedEntries = 0;
        int skippedEntries = 0;
        int validationFailedEntries = 0;

        for (ScriptedTetraEntry entry : entries) {
            long normalizeStart = System.nanoTime();
            JsonElement json = entry.createInjectedData(resourceManager);
            // At most one directory-specific rewrite applies: improvement aliases for materials,
            // slot suffix padding for modules, level-base expansion for improvements.
            if ("materials".equals(entry.getDirectory())) {
                json = normalizeMaterialImprovementAliases(json);
            } else if ("modules".equals(entry.getDirectory())) {
                json = normalizeMultiModuleSlotSuffixes(json);
            } else if ("improvements".equals(entry.getDirectory())) {
                json = normalizeImprovementLevelBases(json);
            }
            normalizeAndValidateNanos += System.nanoTime() - normalizeStart;
            // Entries whose built data is null or JSON null are counted as skipped and never
            // validated.
            if (json == null || json.isJsonNull()) {
                skippedEntries++;
                continue;
            }
            long validateStart = System.nanoTime();
            // Validation time goes into the same bucket whether the entry passes or fails.
            if (!TetraDataLoadDiagnostics.validateScriptedEntry(entry, json)) {
                normalizeAndValidateNanos += System.nanoTime() - validateStart;
                validationFailedEntries++;
                continue;
            }
            normalizeAndValidateNanos += System.nanoTime() - validateStart;

            if (debugOutput) {
                TetraDataKubejs.LOGGER.info(
                    "[tetra_data_kubejs] inject {} -> {} {}",
                    entry.getDirectory(),
                    entry.getResourceId(),
                    JsonIO.toString(json)
                );
            }
            long addDataStart = System.nanoTime();
            // The pack receives the normalized JSON serialized to a string under the entry's
            // resource id.
            pack.addData(entry.getResourceId(), JsonIO.toString(json));
            addDataNanos += System.nanoTime() - addDataStart;
            injectedEntries++;
            // Only entries that passed validation and were added to the pack are exported.
            if (writeGeneratedJson) {
                long writeGeneratedStart = System.nanoTime();
                TetraGeneratedJsonExporter.writeEntry(entry, json);
                writeGeneratedNanos += System.nanoTime() - writeGeneratedStart;
            }
        }

        return new InjectStats(entries.size(), injectedEntries, skippedEntries, validationFailedEntries,
            refreshKnownKeysNanos, prepareExportNanos, normalizeAndValidateNanos, addDataNanos, writeGeneratedNanos, writeGeneratedJson);
    }

    /**
     * Runs the same build, normalize and validate steps as inject without touching a data pack.
     * Exports are prepared before the known keys are refreshed, but the alias table is still
     * refreshed before the loop.
     */
    public static InjectStats exportGeneratedJson(ResourceManager resourceManager) {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        long prepareExportStart = System.nanoTime();
        TetraGeneratedJsonExporter.prepareExports(entries);
        long prepareExportNanos = System.nanoTime() - prepareExportStart;
        long refreshKnownKeysStart = System.nanoTime();
        refreshKnownKeys(resourceManager);
        long refreshKnownKeysNanos = System.nanoTime() - refreshKnownKeysStart;
        long normalizeAndValidateNanos = 0L;
        long writeGeneratedNanos = 0L;
        int exportedEntries = 0;
        int skippedEntries = 0;
        int validationFailedEntries = 0;

        for (ScriptedTetraEntry entry : entries) {
            long normalizeStart = System.nanoTime();
            JsonElement json = entry.createInjectedData(resourceManager);
            if ("materials".equals(entry.getDirectory())) {
                json = normalizeMaterialImprovementAliases(json);
            } else if ("modules".equals(entry.getDirectory())) {
                json = normalizeMultiModuleSlotSuffixes(json);
            } else if ("improvements".equals(entry.getDirectory())) {
                json = normalizeImprovementLevelBases(json);
            }
            normalizeAndValidateNanos += System.nanoTime() - normalizeStart;
            // Same skip rule as inject: null or JSON-null data is counted as skipped.
            if (json == null || json.isJsonNull()) {
                skippedEntries++;
                continue;
            }
            long validateStart = System.nanoTime();
            if (!TetraDataLoadDiagnostics.validateScriptedEntry(entry, json)) {
                normalizeAndValidateNanos += System.nanoTime() - validateStart;
                validationFailedEntries++;
                continue;
            }
            normalizeAndValidateNanos += System.nanoTime() - validateStart;

            long writeGeneratedStart = System.nanoTime();
            TetraGeneratedJsonExporter.writeEntry(entry, json);
            writeGeneratedNanos += System.nanoTime() - writeGeneratedStart;
            exportedEntries++;
        }

        // The exported count fills the injected slot, addDataNanos is 0, and
        // generatedExportWritten is always true here.
        return new InjectStats(entries.size(), exportedEntries, skippedEntries, validationFailedEntries,
            refreshKnownKeysNanos, prepareExportNanos, normalizeAndValidateNanos, 0L, writeGeneratedNanos, true);
    }

    /**
     * Writes one lang JSON per language under the tetra namespace; for example en_us becomes
     * tetra:lang/en_us, with every key/value pair as a string property.
     */
    public static void generateAssetJsons(AssetJsonGenerator generator) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : cachedTranslations().entrySet()) {
            JsonObject json = new JsonObject();
            entry.getValue().forEach(json::addProperty);
            generator.json(new ResourceLocation("tetra", "lang/" + entry.getKey()), json);
        }
    }

    /**
     * Each snapshot locks separately, and several of them build the merged entry list again, so
     * the inputs come from consecutive reads rather than one atomic view.
     */
    public static void updateTypings() {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        Map<String, SortedSet<String>> knownKeysByDirectory = snapshotKnownKeys();
        SortedSet<String> knownEffectKeys = snapshotKnownEffectKeys();
        SortedSet<String> knownAttributeKeys = snapshotKnownAttributeKeys();
        SortedSet<String> knownModuleVariantKeys = snapshotKnownModuleVariantKeys();
        Map<String, SortedSet<String>> knownModuleVariantsByModule = snapshotKnownModuleVariantsByModule();
        SortedSet<String> knownImprovementGroups = snapshotKnownImprovementGroups();
        // Slot keys come only from the base list; no resource or scripted slot keys are added.
        SortedSet<String> knownSlotKeys = snapshotKnownSlotKeys();
        SortedSet<String> knownMaterialImprovementKeys = snapshotKnownMaterialImprovementKeys();
        TetraTypingsGenerator.write(entries, knownKeysByDirectory, knownEffectKeys, knownAttributeKeys, knownModuleVariantKeys, knownModuleVariantsByModule, knownImprovementGroups, knownSlotKeys, knownMaterialImprovementKeys);
    }

    /**
     * With a null manager the previously refreshed tables are reused.
     */
    public static void updateTypings(ResourceManager resourceManager) {
        if (resourceManager != null) {
            refreshKnownKeys(resourceManager);
        }
        updateTypings();
    }

    /**
     * Merging mutates the copies created in mergeEntriesInto, never the objects stored in STARTUP
     * or SERVER_ACTIVE, and the result is wrapped again so callers get their own instances.
     */
    private static synchronized Collection<ScriptedTetraEntry> snapshotEntries() {
        Map<String, ScriptedTetraEntry> merged = new LinkedHashMap<>();
        mergeEntriesInto(merged, STARTUP.entries);
        mergeEntriesInto(merged, SERVER_ACTIVE.entries);
        List<ScriptedTetraEntry> snapshot = new ArrayList<>(merged.size());
        merged.values().forEach(entry -> snapshot.add(new ScriptedTetraEntry(entry)));
        return snapshot;
    }

    /**
     * putAll order lets server-active translations override startup ones for the same language and
     * key.
     */
    private static synchronized Map<String, LinkedHashMap<String, String>> snapshotTranslations() {
        Map<String, LinkedHashMap<String, String>> snapshot = new LinkedHashMap<>();
        mergeTranslationsInto(snapshot, STARTUP.translations);
        mergeTranslationsInto(snapshot, SERVER_ACTIVE.translations);
        return snapshot;
    }

    /**
     * Resource-derived keys only; scripted entry keys are not added.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownKeys() {
        Map<String, SortedSet<String>> snapshot = createKnownKeysMap();
        for (Map.Entry<String, SortedSet<String>> entry : KNOWN_KEYS.entrySet()) {
            // get never returns null here because KNOWN_KEYS always holds exactly the directories
            // createKnownKeysMap creates.
            snapshot.get(entry.getKey()).addAll(entry.getValue());
        }
        return snapshot;
    }

    /**
     * Combines the base effect list, resource-derived keys and keys found in scripted entries.
     */
    private static synchronized SortedSet<String> snapshotKnownEffectKeys() {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownEffectKeys();
        snapshot.addAll(KNOWN_EFFECT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            collectEffectKeys(entry, snapshot);
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownAttributeKeys() {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownAttributeKeys();
        snapshot.addAll(KNOWN_ATTRIBUTE_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            collectAttributeKeys(entry, snapshot);
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownSlotKeys() {
        return TetraDataUtil.baseKnownSlotKeys();
    }

    /**
     * Scripted module entries add their variant keys to the resource-derived set.
     */
    private static synchronized SortedSet<String> snapshotKnownModuleVariantKeys() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MODULE_VARIANT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"modules".equals(entry.getDirectory())) {
                continue;
            }
            collectModuleVariantKeys(entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Copies each resource variant set so adding scripted variants does not change
     * KNOWN_MODULE_VARIANTS_BY_MODULE.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownModuleVariantsByModule() {
        Map<String, SortedSet<String>> snapshot = new LinkedHashMap<>();
        KNOWN_MODULE_VARIANTS_BY_MODULE.forEach((moduleKey, variants) -> snapshot.put(moduleKey, new TreeSet<>(variants)));
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"modules".equals(entry.getDirectory())) {
                continue;
            }
            collectModuleVariantKeys(entry.getKey(), entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Material improvement keys are the normalized "key" fields of improvement data, from
     * resources plus scripted improvement entries.
     */
    private static synchronized SortedSet<String> snapshotKnownMaterialImprovementKeys() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MATERIAL_IMPROVEMENT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            collectImprovementDataKeys(entry.getData(), snapshot);
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownImprovementGroups() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_IMPROVEMENT_GROUPS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            collectImprovementGroups(entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Everything is built in local collections and swapped into the static tables only at the end,
     * so an exception during scanning leaves the previous tables intact.
     */
    private static synchronized void refreshKnownKeys(ResourceManager resourceManager) {
        if (resourceManager == null) {
            return;
        }

        Map<String, SortedSet<String>> refreshed = createKnownKeysMap();
        SortedSet<String> refreshedEffectKeys = TetraDataUtil.baseKnownEffectKeys();
        SortedSet<String> refreshedAttributeKeys = TetraDataUtil.baseKnownAttributeKeys();
        SortedSet<String> refreshedModuleVariantKeys = new TreeSet<>();
        Map<String, SortedSet<String>> refreshedModuleVariantsByModule = new LinkedHashMap<>();
        SortedSet<String> refreshedImprovementGroups = new TreeSet<>();
        SortedSet<String> refreshedMaterialImprovementKeys = new TreeSet<>();
        Map<String, String> refreshedImprovementAliases = new LinkedHashMap<>();
        // First pass covers only the completion directories and derives keys from file paths
        // without reading the files.
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            // The predicate keeps locations whose m_135827_ equals "tetra" and whose m_135815_
            // ends with ".json".
            resourceManager.m_214159_(directory, location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json"))
                .keySet()
                .stream()
                .map(ResourceLocation::m_135815_)
                .map(path -> TetraDataUtil.extractKeyFromPath(directory, path))
                .forEach(refreshed.get(directory)::add);
        }

        // Second pass reads every matching file in all directories to collect effect, attribute,
        // variant, group and improvement keys.
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            resourceManager.m_214159_(directory, location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json"))
                .keySet()
                .forEach(location -> {
                    JsonElement json = TetraDataUtil.readJson(resourceManager, location);
                    collectEffectKeys(directory, json, refreshedEffectKeys);
                    collectAttributeKeys(directory, json, refreshedAttributeKeys);
                    if ("modules".equals(directory)) {
                        collectModuleVariantKeys(json, refreshedModuleVariantKeys);
                        collectModuleVariantKeys(
                            TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()),
                            json,
                            refreshedModuleVariantsByModule
                        );
                    }
                    if ("improvements".equals(directory)) {
                        SortedSet<String> keys = extractImprovementDataKeys(json);
                        refreshedMaterialImprovementKeys.addAll(keys);
                        collectImprovementGroups(json, refreshedImprovementGroups);
                        // An alias is recorded only when the file has exactly one distinct
                        // normalized key; the path-derived key then maps to that key.
                        if (keys.size() == 1) {
                            refreshedImprovementAliases.put(TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()), keys.first());
                        }
                    }
                });
        }

        // Swap phase: each table is cleared and refilled from the freshly built local copies.
        KNOWN_KEYS.clear();
        KNOWN_KEYS.putAll(refreshed);
        KNOWN_EFFECT_KEYS.clear();
        KNOWN_EFFECT_KEYS.addAll(refreshedEffectKeys);
        KNOWN_ATTRIBUTE_KEYS.clear();
        KNOWN_ATTRIBUTE_KEYS.addAll(refreshedAttributeKeys);
        KNOWN_MODULE_VARIANT_KEYS.clear();
        KNOWN_MODULE_VARIANT_KEYS.addAll(refreshedModuleVariantKeys);
        KNOWN_MODULE_VARIANTS_BY_MODULE.clear();
        // Variant sets are copied again so the static map does not share sets with the local one.
        refreshedModuleVariantsByModule.forEach((moduleKey, variants) -> KNOWN_MODULE_VARIANTS_BY_MODULE.put(moduleKey, new TreeSet<>(variants)));
        KNOWN_IMPROVEMENT_GROUPS.clear();
        KNOWN_IMPROVEMENT_GROUPS.addAll(refreshedImprovementGroups);
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.clear();
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.addAll(refreshedMaterialImprovementKeys);
        IMPROVEMENT_PATH_KEY_ALIASES.clear();
        IMPROVEMENT_PATH_KEY_ALIASES.putAll(refreshedImprovementAliases);
    }

    /**
     * Only the two writable scopes are reachable here; SERVER_ACTIVE is written solely through
     * copyFrom.
     */
    private static RegistryState state(Scope scope) {
        return switch (scope) {
            case STARTUP -> STARTUP;
            case SERVER_STAGING -> SERVER_STAGING;
        };
    }

    /**
     * Null maps to the "zh_cn" default; otherwise the code is trimmed and lower-cased with
     * Locale.ROOT.
     */
    private static String normalizeLanguage(String language) {
        return language == null ? "zh_cn" : language.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keys follow COMPLETION_DIRECTORIES order, and each directory starts with an empty sorted
     * set.
     */
    private static Map<String, SortedSet<String>> createKnownKeysMap() {
        Map<String, SortedSet<String>> keysByDirectory = new LinkedHashMap<>();
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            keysByDirectory.put(directory, new TreeSet<>());
        }
        return keysByDirectory;
    }

    /**
     * For a new key the source is copied. A source marked replace overwrites the existing entry.
     * Otherwise its data is merged into the existing copy, mergeExisting can only turn on, and a
     * non-null copyFromKey overrides the earlier one.
     */
    private static void mergeEntriesInto(Map<String, ScriptedTetraEntry> target, Map<String, ScriptedTetraEntry> source) {
        for (Map.Entry<String, ScriptedTetraEntry> sourceEntry : source.entrySet()) {
            ScriptedTetraEntry existing = target.get(sourceEntry.getKey());
            if (existing == null) {
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            if (sourceEntry.getValue().shouldReplace()) {
                // 显式 replace → 完全覆盖已有条目
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            // 最终按直接脚本 merge 统一处理
            if (sourceEntry.getValue().getData() != null) {
                existing.merge(sourceEntry.getValue().getData());
            }
            if (sourceEntry.getValue().shouldMergeExisting()) {
                existing.setMergeExisting(true);
            }
            if (sourceEntry.getValue().getCopyFromKey() != null) {
                existing.setCopyFromKey(sourceEntry.getValue().getCopyFromKey());
            }
        }
    }

    /**
     * Per language, later source values overwrite earlier ones with the same key.
     */
    private static void mergeTranslationsInto(Map<String, LinkedHashMap<String, String>> target, Map<String, LinkedHashMap<String, String>> source) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>()).putAll(entry.getValue());
        }
    }

    /**
     * Rewrites a materials entry's improvement keys through the path alias table. When two keys
     * resolve to the same key and both values are numbers, the larger is kept, e.g. {"a":1,"b":3}
     * with a and b both aliased to c gives {"c":3}.
     */
    private static synchronized JsonElement normalizeMaterialImprovementAliases(JsonElement json) {
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        JsonObject improvements = jsonObject == null ? null : TetraDataUtil.jsonObject(jsonObject.get("improvements"));
        // Non-object data, a missing or non-object "improvements", or an empty one are returned
        // unchanged.
        if (jsonObject == null || improvements == null || improvements.size() == 0) {
            return json;
        }

        Map<String, String> aliases = snapshotImprovementPathAliases();
        JsonObject normalized = new JsonObject();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : improvements.entrySet()) {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            String resolvedKey = aliases.getOrDefault(normalizedKey, normalizedKey);
            // changed tracks only alias substitutions; keys that differ from their normalized form
            // alone do not force a rewrite.
            changed |= !resolvedKey.equals(normalizedKey);
            JsonElement existing = normalized.get(resolvedKey);
            JsonElement value = entry.getValue();
            if (existing != null
                && existing.isJsonPrimitive()
                && value.isJsonPrimitive()
                && existing.getAsJsonPrimitive().isNumber()
                && value.getAsJsonPrimitive().isNumber()) {
                normalized.addProperty(resolvedKey, Math.max(existing.getAsInt(), value.getAsInt()));
            } else {
                // Any other collision lets the later value replace the earlier one.
                normalized.add(resolvedKey, value.deepCopy());
            }
        }
        // With no alias applied, the original element is returned, keeping its raw key spelling.
        if (!changed) {
            return json;
        }
        // The whole object is deep-copied before the new improvements object is set, so the
        // entry's own data stays as built.
        JsonObject copy = jsonObject.deepCopy();
        copy.add("improvements", normalized);
        return copy;
    }

    /**
     * Built at most once between invalidations; callers must not modify the returned map because
     * it is the shared cache.
     */
    private static synchronized Map<String, LinkedHashMap<String, String>> cachedTranslations() {
        if (TRANSLATION_CACHE == null) {
            TRANSLATION_CACHE = snapshotTranslations();
        }
        return TRANSLATION_CACHE;
    }

    /**
     * Not synchronized itself; every caller holds the class lock.
     */
    private static void invalidateCaches() {
        TRANSLATION_CACHE = null;
    }

    /**
     * Scripted improvement entries with exactly one data key add or override aliases, keyed by the
     * entry's key.
     */
    private static synchronized Map<String, String> snapshotImprovementPathAliases() {
        Map<String, String> snapshot = new LinkedHashMap<>(IMPROVEMENT_PATH_KEY_ALIASES);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            SortedSet<String> keys = extractImprovementDataKeys(entry.getData());
            if (keys.size() == 1) {
                snapshot.put(entry.getKey(), keys.first());
            }
        }
        return snapshot;
    }

    /**
     * Unset flags are null: the active server flag wins, then the startup flag, and false if
     * neither was set.
     */
    private static synchronized boolean isDebugOutputEnabled() {
        if (SERVER_ACTIVE.debugOutput != null) {
            return SERVER_ACTIVE.debugOutput;
        }
        if (STARTUP.debugOutput != null) {
            return STARTUP.debugOutput;
        }
        return false;
    }

    /**
     * Expands an improvement array whose first element has no "level" into one merged object per
     * level entry, dropping the base. For example [{key:k},{level:1},{level:2}] becomes
     * [merge(base,{level:1}), merge(base,{level:2})].
     */
    private static JsonElement normalizeImprovementLevelBases(JsonElement json) {
        if (json == null || json.isJsonNull() || !json.isJsonArray()) {
            return json;
        }

        JsonArray array = json.getAsJsonArray();
        // A single element or an empty array has no level entries to expand.
        if (array.size() <= 1) {
            return json;
        }

        JsonObject base = TetraDataUtil.jsonObject(array.get(0));
        if (base == null || base.has("level")) {
            return json;
        }

        boolean hasLevelEntries = false;
        JsonArray expanded = new JsonArray();
        for (int i = 1; i < array.size(); i++) {
            JsonObject levelObject = TetraDataUtil.jsonObject(array.get(i));
            // Any later element that is not an object or has no "level" leaves the whole array
            // unchanged.
            if (levelObject == null || !levelObject.has("level")) {
                return json;
            }
            hasLevelEntries = true;
            expanded.add(JsonMergeUtil.merge(base, levelObject));
        }

        return hasLevelEntries ? expanded : json;
    }

    /**
     * 规范化 MultiModuleItem JSON 数据：
     * 1. 将 slotSuffixes 长度与 slots 对齐（缺少时补空字符串）
     * 2. 不对相同 item 的重复槽位做任何去重操作
     */
    private static JsonElement normalizeMultiModuleSlotSuffixes(JsonElement json) {
        // Only tetra:multi_module and tetra:multi_major_module data is touched. For example 3
        // slots with slotSuffixes ["_a"] become ["_a","",""]; a longer slotSuffixes array is not
        // shortened.
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return json;
        }

        JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null || !typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
            return json;
        }
        String type = typeElement.getAsString();
        if (!"tetra:multi_module".equals(type) && !"tetra:multi_major_module".equals(type)) {
            return json;
        }

        // 如果有 slots 字段，确保 slotSuffixes 长度与其对齐
        JsonArray slots = TetraDataUtil.jsonArray(jsonObject, "slots");
        // With no slots or an empty slots array the data is returned as given, and no slotSuffixes
        // array is added.
        if (slots != null && slots.size() != 0) {
            JsonArray slotSuffixes = TetraDataUtil.jsonArray(jsonObject, "slotSuffixes");
            if (slotSuffixes == null) {
                slotSuffixes = new JsonArray();
                jsonObject.add("slotSuffixes", slotSuffixes);
            }
            while (slotSuffixes.size() < slots.size()) {
                slotSuffixes.add("");
            }
            // Returned whenever slots exist, even if padding added nothing.
            return jsonObject;
        }

        return json;
    }


    /**
     * Adapts a scripted entry to the directory-based collector using its unmerged data.
     */
    private static void collectEffectKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectEffectKeys(entry.getDirectory(), entry.getData(), target);
    }

    private static void collectAttributeKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectAttributeKeys(entry.getDirectory(), entry.getData(), target);
    }

    /**
     * item_effects files contribute their top-level trimmed "effect" value, and every directory
     * contributes nested "effects" object keys.
     */
    private static void collectEffectKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if ("item_effects".equals(directory)) {
            JsonObject jsonObject = TetraDataUtil.jsonObject(json);
            JsonElement effectElement = jsonObject == null ? null : jsonObject.get("effect");
            if (effectElement != null && effectElement.isJsonPrimitive()) {
                String effectKey = effectElement.getAsString().trim();
                if (!effectKey.isEmpty()) {
                    target.add(effectKey);
                }
            }
        }

        collectNestedEffectKeys(json, target);
    }

    /**
     * Attribute keys come from nested "attributes" objects in any directory.
     */
    private static void collectAttributeKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        collectNestedAttributeKeys(json, target);
    }

    /**
     * Recursive walk over arrays and objects. Keys of each "effects" object are collected, but
     * that object is not descended into, e.g. {"variants":[{"effects":{"a":1}}]} yields a. Blank
     * keys are skipped.
     */
    private static void collectNestedEffectKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedEffectKeys(element, target));
            return;
        }

        if (!json.isJsonObject()) {
            return;
        }

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject effectsObject = TetraDataUtil.jsonObject(jsonObject.get("effects"));
        if (effectsObject != null) {
            effectsObject.entrySet().stream()
                .map(Map.Entry::getKey)
                .filter(key -> !key.isBlank())
                .forEach(target::add);
        }

        jsonObject.entrySet().forEach(entry -> {
            if (!"effects".equals(entry.getKey())) {
                collectNestedEffectKeys(entry.getValue(), target);
            }
        });
    }

    /**
     * Same walk as collectNestedEffectKeys, applied to "attributes" objects.
     */
    private static void collectNestedAttributeKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedAttributeKeys(element, target));
            return;
        }

        if (!json.isJsonObject()) {
            return;
        }

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject attributesObject = TetraDataUtil.jsonObject(jsonObject.get("attributes"));
        if (attributesObject != null) {
            attributesObject.entrySet().stream()
                .map(Map.Entry::getKey)
                .filter(key -> !key.isBlank())
                .forEach(target::add);
        }

        jsonObject.entrySet().forEach(entry -> {
            if (!"attributes".equals(entry.getKey())) {
                collectNestedAttributeKeys(entry.getValue(), target);
            }
        });
    }

    /**
     * Collects the trimmed string "key" of each object in the top-level "variants" array,
     * normalized with normalizeVariantKey; other element types are ignored.
     */
    private static void collectModuleVariantKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) {
            return;
        }

        variants.forEach(variant -> {
            JsonObject variantObject = TetraDataUtil.jsonObject(variant);
            if (variantObject == null) {
                return;
            }
            JsonElement keyElement = variantObject.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
                return;
            }
            String key = keyElement.getAsString().trim();
            if (key.isEmpty()) {
                return;
            }
            target.add(TetraDataUtil.normalizeVariantKey(key));
        });
    }

    /**
     * Groups variant keys under the normalized module key. A module with a variants array gets a
     * set even if no variant yields a key.
     */
    private static void collectModuleVariantKeys(String moduleKey, JsonElement json, Map<String, SortedSet<String>> target) {
        if (moduleKey == null || moduleKey.isBlank() || json == null || json.isJsonNull()) {
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) {
            return;
        }

        String normalizedModuleKey = TetraDataUtil.normalizeKey(moduleKey);
        SortedSet<String> keys = target.computeIfAbsent(normalizedModuleKey, ignored -> new TreeSet<>());
        collectModuleVariantKeys(json, keys);
    }

    /**
     * Package-visible helper; its result size decides whether an improvement path gets an alias.
     */
    static SortedSet<String> extractImprovementDataKeys(JsonElement json) {
        SortedSet<String> keys = new TreeSet<>();
        collectImprovementDataKeys(json, keys);
        return keys;
    }

    /**
     * Arrays are walked element by element, so a level array whose elements all carry "key":"x"
     * yields the single key x. Non-string keys are ignored.
     */
    private static void collectImprovementDataKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementDataKeys(element, target));
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonElement keyElement = jsonObject.get("key");
        if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
            return;
        }

        String key = keyElement.getAsString().trim();
        if (!key.isEmpty()) {
            target.add(TetraDataUtil.normalizeKey(key));
        }
    }

    /**
     * Groups are trimmed but not normalized, and nested arrays are walked like improvement keys.
     */
    private static void collectImprovementGroups(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementGroups(element, target));
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }
        JsonElement groupElement = jsonObject.get("group");
        if (groupElement == null || !groupElement.isJsonPrimitive() || !groupElement.getAsJsonPrimitive().isString()) {
            return;
        }
        String group = groupElement.getAsString().trim();
        if (!group.isEmpty()) {
            target.add(group);
        }
    }

    /**
     * Mutable store for one scope: entries keyed "directory|key", translations per language, and a
     * debug flag.
     */
    private static final class RegistryState {
        private final Map<String, ScriptedTetraEntry> entries = new LinkedHashMap<>();
        private final Map<String, LinkedHashMap<String, String>> translations = new LinkedHashMap<>();
        /**
         * Null means unset, letting isDebugOutputEnabled fall back to the other state.
         */
        private Boolean debugOutput;

        private void clear() {
            entries.clear();
            translations.clear();
            debugOutput = null;
        }

        /**
         * Directory and key are normalized before forming the "directory|key" map key, so
         * differently spelled inputs can reach the same entry.
         */
        private ScriptedTetraEntry entry(String directory, String key) {
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
            String normalizedKey = TetraDataUtil.normalizeKey(key);
            String registryKey = normalizedDirectory + "|" + normalizedKey;
            return entries.computeIfAbsent(registryKey, ignored -> new ScriptedTetraEntry(normalizedDirectory, normalizedKey));
        }

        /**
         * The full key is stored as given; a later value for the same language and key replaces
         * the earlier one.
         */
        private void addTranslation(String language, String fullKey, String value) {
            String normalizedLanguage = normalizeLanguage(language);
            translations.computeIfAbsent(normalizedLanguage, ignored -> new LinkedHashMap<>()).put(fullKey, value);
        }

        private boolean hasTranslation(String language, String fullKey) {
            String normalizedLanguage = normalizeLanguage(language);
            LinkedHashMap<String, String> values = translations.get(normalizedLanguage);
            return values != null && values.containsKey(fullKey);
        }

        /**
         * The old key is always removed, but putIfAbsent keeps an existing value under the new
         * key. For example old→"A" and new→"B" become just new→"B".
         */
        private void remapTranslation(String oldFullKey, String newFullKey) {
            if (oldFullKey == null || newFullKey == null || oldFullKey.equals(newFullKey)) {
                return;
            }
            for (LinkedHashMap<String, String> values : translations.values()) {
                if (!values.containsKey(oldFullKey)) {
                    continue;
                }
                String value = values.remove(oldFullKey);
                values.putIfAbsent(newFullKey, value);
            }
        }

        private void setDebugOutput(boolean enabled) {
            this.debugOutput = enabled;
        }

        /**
         * Null arguments do nothing. When both keys normalize to the same registry key, only the
         * entry's key is updated.
         */
        private void remapEntryKey(ScriptedTetraEntry entry, String oldKey, String newKey) {
            if (entry == null || oldKey == null || newKey == null) {
                return;
            }
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(entry.getDirectory());
            String normalizedOldKey = TetraDataUtil.normalizeKey(oldKey);
            String normalizedNewKey = TetraDataUtil.normalizeKey(newKey);
            String oldRegistryKey = normalizedDirectory + "|" + normalizedOldKey;
            String newRegistryKey = normalizedDirectory + "|" + normalizedNewKey;
            if (oldRegistryKey.equals(newRegistryKey)) {
                entry.setKey(normalizedNewKey);
                return;
            }
            ScriptedTetraEntry removed = entries.remove(oldRegistryKey);
            if (removed != null && removed != entry) {
                // An entry stored under the old key that is a different object is folded into the
                // one being renamed.
                mergeEntries(entry, removed);
            }
            // Drops any remaining mapping to this object, so it ends up registered under exactly
            // one key.
            entries.entrySet().removeIf(mapEntry -> mapEntry.getValue() == entry);
            ScriptedTetraEntry existing = entries.remove(newRegistryKey);
            if (existing != null && existing != entry) {
                // An entry already stored under the new key is folded in too, then the renamed
                // entry takes its place.
                mergeEntries(entry, existing);
            }
            entry.setKey(normalizedNewKey);
            entries.put(newRegistryKey, entry);
        }

        /**
         * Source data is taken whole when the target has none; otherwise the two are combined with
         * JsonMergeUtil. mergeExisting can only turn on, and copyFromKey is filled only when the
         * target lacks one.
         */
        private void mergeEntries(ScriptedTetraEntry target, ScriptedTetraEntry source) {
            if (target == null || source == null || target == source) {
                return;
            }
            JsonElement sourceData = source.getData();
            JsonElement targetData = target.getData();
            if (sourceData != null && !sourceData.isJsonNull()) {
                target.setData(targetData == null || targetData.isJsonNull() ? sourceData : JsonMergeUtil.merge(sourceData, targetData));
            }
            if (source.shouldMergeExisting()) {
                target.setMergeExisting(true);
            }
            if (target.getCopyFromKey() == null && source.getCopyFromKey() != null) {
                target.setCopyFromKey(source.getCopyFromKey());
            }
        }

        /**
         * Clears first, including the debug flag, so nothing from the previous active state
         * survives; entries and translation maps are rebuilt as new objects.
         */
        private void copyFrom(RegistryState other) {
            clear();
            for (Map.Entry<String, ScriptedTetraEntry> entry : other.entries.entrySet()) {
                entries.put(entry.getKey(), new ScriptedTetraEntry(entry.getValue()));
            }
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : other.translations.entrySet()) {
                translations.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
            this.debugOutput = other.debugOutput;
        }
    }
}
