/*
 * Calls the mod's static registry and data helpers directly in the test JVM, with no server. The
 * registry keeps static state, so a test clears what it relies on before filling it. The
 * translation test stages server values, commits them and reads them back. The remaining tests
 * trace merge, key normalization and validation on small inputs.
 */
package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.data.JsonMergeUtil;
import com.hp.tetra_data_kubejs.data.ScriptedTetraEntry;
import com.hp.tetra_data_kubejs.data.TetraDataLoadDiagnostics;
import com.hp.tetra_data_kubejs.data.TetraDataUtil;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry.Scope;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The runtime's translation API and the rules the injection rests on, called as the mod calls them.
 */
class TetraScriptRegistryTest {
    @Test
    void runtimeSeesStartupAndCommittedServerTranslationsServerWinning() {
        // The callback is set before any other registry call, so it counts every change
        // notification the calls below raise.
        AtomicInteger changes = new AtomicInteger();
        TetraScriptRegistry.setOnTranslationsChangedCallback(changes::incrementAndGet);
        // The registry is static, so clearing the startup scope keeps entries from other tests out
        // of the expected map.
        TetraScriptRegistry.clearStartup();
        TetraScriptRegistry.addTranslation(Scope.STARTUP, "EN_US", "tetra.a", "startup a");
        TetraScriptRegistry.addTranslation(Scope.STARTUP, "en_us", "tetra.b", "startup b");
        TetraScriptRegistry.beginServerStaging();
        TetraScriptRegistry.addTranslation(Scope.SERVER_STAGING, "en_us", "tetra.a", "server a");

        // A staged server value is not visible until the staging is committed.
        assertEquals("startup a", TetraScriptRegistry.findTranslation("en_us", "tetra.a"));
        TetraScriptRegistry.commitServerStaging();
        // The clear, the additions, the staging and the commit together raised exactly one
        // notification.
        assertEquals(1, changes.get());
        // The locale is trimmed and lowercased before lookup, so " En_US " finds en_us.
        assertEquals("server a", TetraScriptRegistry.findTranslation(" En_US ", "tetra.a"));
        assertNull(TetraScriptRegistry.findTranslation("de_de", "tetra.a"));
        Map<String, Map<String, String>> all = TetraScriptRegistry.getAllTranslations();
        // The combined map has the server value for tetra.a and the startup-only value for
        // tetra.b.
        assertEquals(Map.of("en_us", Map.of("tetra.a", "server a", "tetra.b", "startup b")), all);
        all.get("en_us").clear();
        // Clearing the returned map leaves the registry unchanged, so getAllTranslations returns a
        // separate map.
        assertEquals("startup b", TetraScriptRegistry.findTranslation("en_us", "tetra.b"));
    }

    @Test
    void mergeOverlaysObjectsMemberByMemberAndLeavesItsInputs() {
        JsonElement base = JsonParser.parseString("{\"a\": {\"x\": 1, \"y\": 2}, \"list\": [1, 2], \"keep\": true}");
        JsonElement overlay = JsonParser.parseString("{\"a\": {\"y\": 3}, \"list\": [3]}");

        // Object "a" merges member by member (x kept, y overwritten), the array is replaced whole
        // rather than appended, and "keep" stays.
        assertEquals(JsonParser.parseString("{\"a\": {\"x\": 1, \"y\": 3}, \"list\": [3], \"keep\": true}"),
                JsonMergeUtil.merge(base, overlay));
        // The merge leaves both of its inputs as they were.
        assertEquals(JsonParser.parseString("{\"a\": {\"x\": 1, \"y\": 2}, \"list\": [1, 2], \"keep\": true}"), base);
        assertEquals(JsonParser.parseString("{\"a\": {\"y\": 3}, \"list\": [3]}"), overlay);
    }

    @Test
    void keysAndPathsAreNormalized() {
        // Trimmed, namespace and ".json" and trailing slash dropped, lowercased, and the backslash
        // turned into a slash.
        assertEquals("metal/iron", TetraDataUtil.normalizeKey(" Tetra:Metal\\Iron.json/"));
        assertEquals("metal/iron", TetraDataUtil.extractKeyFromPath("materials", "materials/metal/iron.json"));
        // entry normalizes its key the same way, dropping the leading slash and the case.
        assertEquals("sword/blade", TetraScriptRegistry.entry(Scope.STARTUP, "Modules", "/SWORD/Blade.json").getKey());
    }

    @Test
    void validationAcceptsOnlyTheShapesTetraLoads() {
        assertTrue(valid("improvements", "[{\"key\": \"a\"}]"));
        assertFalse(valid("improvements", "[{\"key\": \"a\"}, 1]"));
        // For materials an array is rejected, while improvements requires one.
        assertFalse(valid("materials", "[{\"key\": \"a\"}]"));
        assertTrue(valid("modules", "{\"variants\": []}"));
        // An object for "outcomes" fails schematics validation.
        assertFalse(valid("schematics", "{\"outcomes\": {}}"));
    }

    /**
     * Every case uses the same entry key, so the cases differ only in directory and JSON.
     */
    private static boolean valid(String directory, String json) {
        return TetraDataLoadDiagnostics.validateScriptedEntry(new ScriptedTetraEntry(directory, "key"), JsonParser.parseString(json));
    }
}
