/*
 * Builds a TypeScript declaration file for ProbeJS and writes it over the previous one. Each
 * directory's known keys are joined with the keys of scripted entries in that directory, the other
 * key sets are written as given, and module variants become an interface keyed by module. Every
 * type is a union of JSON-quoted string literals, so keys with slashes or quotes stay valid
 * TypeScript, and TreeMap copies sort directories and modules whatever maps are passed in.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Writes the ProbeJS typings of known tetra keys to kubejs/probe/user/tetra_data_kubejs.d.ts.
 */
public final class TetraTypingsGenerator {
    /**
     * Used only to quote strings; with HTML escaping off, keys keep characters such as < and = as
     * they are.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Path OUTPUT = KubeJSPaths.DIRECTORY.resolve("probe")
            .resolve("user")
            .resolve("tetra_data_kubejs.d.ts");

    private TetraTypingsGenerator() {
    }

    /**
     * One union type per directory (known keys plus scripted keys) and per key set; an empty set
     * gives string. IO failures are thrown as UncheckedIOException.
     */
    public static void write(Collection<ScriptedTetraEntry> entries,
                             Map<String, SortedSet<String>> knownKeysByDirectory,
                             SortedSet<String> effectKeys,
                             SortedSet<String> attributeKeys,
                             SortedSet<String> moduleVariantKeys,
                             Map<String, SortedSet<String>> moduleVariantsByModule,
                             SortedSet<String> improvementGroups,
                             SortedSet<String> slotKeys,
                             SortedSet<String> materialImprovementKeys) {
        // Insertion order puts the sorted directory types first, then the fixed key types in the
        // order they are put.
        Map<String, SortedSet<String>> types = new LinkedHashMap<>();
        new TreeMap<>(knownKeysByDirectory).forEach((directory, known) -> {
            SortedSet<String> keys = new TreeSet<>(known);
            for (ScriptedTetraEntry entry : entries) {
                // Null keys are skipped because a naturally ordered TreeSet rejects null.
                if (directory.equals(entry.getDirectory()) && entry.getKey() != null) {
                    keys.add(entry.getKey());
                }
            }
            types.put(typeName(directory), keys);
        });
        types.put("EffectKey", effectKeys);
        types.put("AttributeKey", attributeKeys);
        types.put("ModuleVariantKey", moduleVariantKeys);
        types.put("ImprovementGroup", improvementGroups);
        types.put("SlotKey", slotKeys);
        types.put("MaterialImprovementKey", materialImprovementKeys);

        StringBuilder out = new StringBuilder("declare namespace TetraDataKubejs {\n");
        types.forEach((name, keys) -> out.append("    export type ").append(name).append(" = ")
                .append(union(keys)).append(";\n"));
        out.append("    export interface ModuleVariantsByModule {\n");
        // Each module becomes a quoted property, for example "sword/blade": "blade/iron" |
        // "blade/mithril";.
        new TreeMap<>(moduleVariantsByModule).forEach((module, variants) -> out.append("        ")
                .append(GSON.toJson(module)).append(": ").append(union(variants)).append(";\n"));
        out.append("    }\n}\n");

        try {
            Files.createDirectories(OUTPUT.getParent());
            Files.writeString(OUTPUT, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to write " + OUTPUT, exception);
        }
    }

    /**
     * "materials" gives "MaterialKey", "item_effects" gives "ItemEffectKey".
     */
    private static String typeName(String directory) {
        StringBuilder name = new StringBuilder();
        // Parts split on underscores are capitalized and joined, empty parts from doubled
        // underscores are skipped, and then one trailing s is removed: item_effects gives
        // ItemEffects, then ItemEffect, then ItemEffectKey.
        for (String part : directory.split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        if (name.length() > 0 && name.charAt(name.length() - 1) == 's') {
            name.setLength(name.length() - 1);
        }
        return name.append("Key").toString();
    }

    private static String union(SortedSet<String> keys) {
        // A null or empty set falls back to string so any key is accepted; otherwise {"a","b"}
        // gives "a" | "b".
        return keys == null || keys.isEmpty() ? "string"
                : keys.stream().map(GSON::toJson).collect(Collectors.joining(" | "));
    }
}
