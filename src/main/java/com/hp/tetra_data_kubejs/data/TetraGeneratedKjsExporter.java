/*
 * Turns the Tetra data visible through a ResourceManager back into KubeJS server scripts: either
 * one script per file across every directory, or one script per schematic that bundles the modules
 * and improvements its outcomes name. Both read directories into key-sorted maps with
 * readDirectory. renderEntry turns each file into an event.entry(directory, key).merge(json) line,
 * and writeScript wraps the lines in one queue callback. Each output directory is cleared with
 * TetraGeneratedJsonExporter.clearDirectory before it is filled.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Writes loaded tetra data as KubeJS server scripts that queue it via hp_TetraDataEvents.queue.
 */
public final class TetraGeneratedKjsExporter {
    /**
     * total is the number of files written by export and the number of entry calls written by the
     * grouped export; root is always the shared export root, not a subdirectory.
     */
    public record ExportSummary(int total, Path root) {
    }

    /**
     * Pretty printing keeps scripts readable, and with HTML escaping off, characters such as <, >
     * and = stay literal in keys and strings.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path ROOT = KubeJSPaths.DIRECTORY.resolve("server")
            .resolve("generated")
            .resolve("tetra_data_kubejs_kjs");

    private TetraGeneratedKjsExporter() {
    }

    /**
     * One script per tetra file, at root/directory/key.js. Each directory is cleared first.
     */
    public static ExportSummary export(ResourceManager resourceManager) throws IOException {
        int total = 0;
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            Path directoryRoot = ROOT.resolve(directory);
            TetraGeneratedJsonExporter.clearDirectory(directoryRoot);
            for (Map.Entry<String, JsonElement> file : readDirectory(resourceManager, directory).entrySet()) {
                // A key with slashes such as metal/iron becomes nested folders, which writeScript
                // creates.
                writeScript(directoryRoot.resolve(file.getKey() + ".js"),
                        List.of(renderEntry(directory, file.getKey(), file.getValue())));
                total++;
            }
        }
        return new ExportSummary(total, ROOT);
    }

    /**
     * One script per schematic, root/grouped/key.js, with the schematic and the modules and
     * improvements its outcomes name. The total counts entry calls.
     */
    public static ExportSummary exportGroupedBySchematicOutcome(ResourceManager resourceManager) throws IOException {
        Path groupedRoot = ROOT.resolve("grouped");
        TetraGeneratedJsonExporter.clearDirectory(groupedRoot);
        Map<String, JsonElement> modules = readDirectory(resourceManager, "modules");
        Map<String, JsonElement> improvements = readDirectory(resourceManager, "improvements");
        // Each improvement file's names, its path key plus its inner keys, are computed once and
        // reused for every schematic.
        Map<String, Set<String>> improvementNames = new TreeMap<>();
        improvements.forEach((key, json) -> improvementNames.put(key, improvementNames(key, json)));

        int total = 0;
        for (Map.Entry<String, JsonElement> schematic : readDirectory(resourceManager, "schematics").entrySet()) {
            Set<String> moduleKeys = new TreeSet<>();
            Set<String> improvementKeys = new TreeSet<>();
            // A schematic that is not an object yields no keys, so its script holds only its own
            // entry.
            collectOutcomeKeys(TetraDataUtil.jsonObject(schematic.getValue()), moduleKeys, improvementKeys);

            List<String> blocks = new ArrayList<>();
            blocks.add(renderEntry("schematics", schematic.getKey(), schematic.getValue()));
            // Candidate module keys with no loaded module file are dropped, so a suffix that no
            // module uses adds nothing.
            moduleKeys.stream().filter(modules::containsKey)
                    .forEach(key -> blocks.add(renderEntry("modules", key, modules.get(key))));
            // An improvement file joins when any of its names is an outcome improvement name, so
            // teeth.json holding [{"key": "sword/notched"}] joins a schematic whose outcome names
            // sword/notched.
            improvements.keySet().stream()
                    .filter(key -> !Collections.disjoint(improvementNames.get(key), improvementKeys))
                    .forEach(key -> blocks.add(renderEntry("improvements", key, improvements.get(key))));
            writeScript(groupedRoot.resolve(schematic.getKey() + ".js"), blocks);
            // total counts blocks, so a schematic with two modules and one improvement adds 4.
            total += blocks.size();
        }
        return new ExportSummary(total, ROOT);
    }

    /**
     * Each outcome's moduleKey, alone and with each keySuffixes entry, and improvement names.
     */
    private static void collectOutcomeKeys(JsonObject schematic, Set<String> moduleKeys, Set<String> improvementKeys) {
        // The leading "" keeps the bare moduleKey: with keySuffixes ["_long"], moduleKey
        // sword/blade gives sword/blade and sword/blade_long; a non-string suffix also becomes ""
        // and the set drops the duplicate.
        List<String> suffixes = new ArrayList<>(List.of(""));
        for (JsonElement suffix : elements(schematic, "keySuffixes")) {
            suffixes.add(string(suffix) == null ? "" : string(suffix));
        }
        for (JsonElement element : elements(schematic, "outcomes")) {
            JsonObject outcome = TetraDataUtil.jsonObject(element);
            if (outcome == null) {
                continue;
            }
            String moduleKey = string(outcome.get("moduleKey"));
            if (moduleKey != null) {
                // Normalizing after the suffix is appended matches the normalized keys that
                // readDirectory stores.
                suffixes.forEach(suffix -> moduleKeys.add(TetraDataUtil.normalizeKey(moduleKey + suffix)));
            }
            JsonObject improvements = TetraDataUtil.jsonObject(outcome.get("improvements"));
            if (improvements != null) {
                // Only the member names count; their values are ignored.
                improvements.keySet().forEach(name -> improvementKeys.add(TetraDataUtil.normalizeKey(name)));
            }
        }
    }

    /**
     * The path key plus the "key" of the file's object or of each object in its array.
     */
    private static Set<String> improvementNames(String pathKey, JsonElement json) {
        Set<String> names = TetraScriptRegistry.extractImprovementDataKeys(json);
        names.add(pathKey);
        return names;
    }

    private static Iterable<JsonElement> elements(JsonObject object, String member) {
        JsonArray array = TetraDataUtil.jsonArray(object, member);
        return array == null ? List.of() : array;
    }

    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    /**
     * Key to JSON of each readable tetra:directory/**.json, sorted by key.
     */
    private static Map<String, JsonElement> readDirectory(ResourceManager resourceManager, String directory) {
        Map<String, JsonElement> files = new TreeMap<>();
        for (ResourceLocation location : resourceManager.m_214159_(directory,
                id -> "tetra".equals(id.m_135827_()) && id.m_135815_().endsWith(".json")).keySet()) {
            JsonElement json = TetraDataUtil.readJson(resourceManager, location);
            // Files that readJson could not read are already logged there; they are left out, and
            // so are files holding JSON null.
            if (json != null && !json.isJsonNull()) {
                files.put(TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()), json);
            }
        }
        return files;
    }

    /**
     * One event.entry(...).merge(...) call, indented for the body of the queue callback.
     */
    private static String renderEntry(String directory, String key, JsonElement json) {
        // Passing directory and key through toJson makes them quoted, escaped JS strings; each
        // newline of the pretty JSON gains four spaces, so the object stays indented inside the
        // callback.
        return "    event.entry(" + PRETTY_GSON.toJson(directory) + ", " + PRETTY_GSON.toJson(key) + ").merge("
                + PRETTY_GSON.toJson(json).replace("\n", "\n    ") + ")\n";
    }

    private static void writeScript(Path file, List<String> blocks) throws IOException {
        Files.createDirectories(file.getParent());
        // Every block already ends in a newline, so joining with one more leaves a blank line
        // between entry calls.
        Files.writeString(file, "hp_TetraDataEvents.queue(event => {\n" + String.join("\n", blocks) + "})\n",
                StandardCharsets.UTF_8);
    }
}
