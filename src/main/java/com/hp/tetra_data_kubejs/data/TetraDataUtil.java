/*
 * Shared helpers for naming and reading Tetra data: key normalization so that script keys, path
 * keys and suffixed keys compare equal, reading a resource as JSON with a logged warning instead
 * of an exception, null-tolerant JSON accessors, and the fixed effect, attribute and slot keys
 * that seed completions. The base-key getters build a new sorted set on every call, so callers may
 * add to it without touching the constants.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraDataUtil {
    /**
     * The directories whose keys are completed and exported.
     */
    public static final List<String> COMPLETION_DIRECTORIES = List.of("materials", "improvements", "modules", "schematics");
    /**
     * This list adds item_effects, and it is the one the KJS exporter walks.
     */
    public static final List<String> ALL_DIRECTORIES = List.of("materials", "improvements", "modules", "schematics", "item_effects");

    private static final List<String> BASE_EFFECT_KEYS = List.of(
            "armor_penetration", "bleeding", "critical_strike", "sweeping", "unbreaking");
    private static final List<String> BASE_ATTRIBUTE_KEYS = List.of(
            "generic.armor", "generic.attack_damage", "generic.attack_speed", "tetra:draw_speed", "tetra:draw_strength");
    private static final List<String> BASE_SLOT_KEYS = List.of(
            "bow/riser", "bow/stave", "bow/string", "double/handle", "double/head_left", "double/head_right",
            "single/handle", "single/head", "sword/blade", "sword/guard", "sword/hilt", "sword/pommel");

    private TetraDataUtil() {
    }

    /**
     * Directories follow the same rules as keys, so " Materials/" becomes "materials".
     */
    public static String normalizeDirectory(String directory) {
        return normalizeKey(directory);
    }

    /**
     * " Tetra:Metal\\Iron.json/" becomes "metal/iron".
     */
    public static String normalizeKey(String key) {
        // Null becomes the empty string, and lower-casing comes before the prefix check, so
        // "TETRA:" is stripped too.
        String normalized = key == null ? "" : key.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
        if (normalized.startsWith("tetra:")) {
            normalized = normalized.substring("tetra:".length());
        }
        // Slashes are stripped only at the ends and after the prefix, so "tetra:/a//b/" gives
        // "a//b".
        normalized = normalized.replaceAll("^/+|/+$", "");
        // The .json suffix is cut once, after slash stripping, so "a.json/" gives "a".
        return normalized.endsWith(".json") ? normalized.substring(0, normalized.length() - ".json".length()) : normalized;
    }

    public static String normalizeVariantKey(String key) {
        return normalizeKey(key);
    }

    /**
     * "materials/metal/iron.json" in "materials" gives "metal/iron".
     */
    public static String extractKeyFromPath(String directory, String path) {
        String prefix = directory + "/";
        // A path outside the directory is normalized whole, so "modules/x.json" read for
        // "materials" gives "modules/x".
        return normalizeKey(path.startsWith(prefix) ? path.substring(prefix.length()) : path);
    }

    /**
     * Null, with a warning, when the resource is missing or is not JSON.
     */
    public static JsonElement readJson(ResourceManager resourceManager, ResourceLocation location) {
        Optional<Resource> resource = resourceManager.m_213713_(location);
        if (resource.isEmpty()) {
            TetraDataKubejs.LOGGER.warn("[tetra_data_kubejs] {} not found", location);
            return null;
        }
        // The reader is closed on every path; an I/O failure and a parse failure are both logged
        // with the exception and returned as null.
        try (Reader reader = resource.get().m_215508_()) {
            return JsonParser.parseReader(reader);
        } catch (IOException | JsonParseException exception) {
            TetraDataKubejs.LOGGER.warn("[tetra_data_kubejs] {} could not be read as JSON", location, exception);
            return null;
        }
    }

    public static JsonObject jsonObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * A null object, a missing member and a non-array member all give null.
     */
    public static JsonArray jsonArray(JsonObject object, String member) {
        JsonElement element = object == null ? null : object.get(member);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public static SortedSet<String> baseKnownEffectKeys() {
        return new TreeSet<>(BASE_EFFECT_KEYS);
    }

    public static SortedSet<String> baseKnownAttributeKeys() {
        return new TreeSet<>(BASE_ATTRIBUTE_KEYS);
    }

    public static SortedSet<String> baseKnownSlotKeys() {
        return new TreeSet<>(BASE_SLOT_KEYS);
    }
}
