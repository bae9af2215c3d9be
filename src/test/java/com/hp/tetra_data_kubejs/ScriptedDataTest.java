package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripted data as the example game folder's scripts and a user's edits of them give it, read back
 * from what Tetra's stores load.
 */
class ScriptedDataTest {
    /**
     * JUnit gives each test a new empty directory, so every GameFolder starts from a fresh copy of
     * the example folder.
     */
    @TempDir
    Path folder;

    @Test
    void startupEntriesAreInjectedAtTheFirstReloadAndLoadedByTetra() throws Exception {
        GameFolder game = new GameFolder(folder);
        // With no commands, run still types one empty line and then closes input, so the output
        // covers startup and the first reload only.
        String output = game.run();

        assertTrue(output.contains("[tetra_data_kubejs] loaded"));
        assertTrue(output.contains("inject materials -> tetra:materials/metal/mithril.json {"));
        // The expected values come from the scripts and data of the copied example folder, so
        // editing those files changes what these checks must expect.
        JsonObject mithril = game.loaded("materials", "metal/mithril").getAsJsonObject();
        assertEquals("mithril", mithril.get("key").getAsString());
        assertEquals(9, mithril.get("primary").getAsInt());
        JsonObject iron = game.loaded("materials", "metal/iron").getAsJsonObject();
        assertEquals(300, iron.get("durability").getAsInt());
        assertEquals(5, iron.get("primary").getAsInt());
        JsonObject steel = game.loaded("materials", "metal/steel").getAsJsonObject();
        assertEquals("steel", steel.get("key").getAsString());
        assertEquals(7, steel.get("primary").getAsInt());
        assertEquals(3, steel.get("tertiary").getAsInt());
    }

    @Test
    void serverEntriesMergeIntoOrReplaceStartupEntriesAndDroppedOnesGo() throws Exception {
        // This first version of the server script is the one that runs at startup.
        GameFolder game = new GameFolder(folder).write("kubejs/server_scripts/tetra_data.js", """
                hp_TetraDataEvents.queue(event => {
                    event.entry('materials', 'metal/mithril').merge({ durability: 1000 })
                    event.entry('materials', 'metal/steel').setReplace(true).merge({ key: 'plain' })
                    event.entry('materials', 'metal/tin').merge({ key: 'tin' })
                })
                """);
        // The step rewrites the script after the server prints "Done." but before apply is typed,
        // so apply sees only the mithril entry and drops the steel and tin entries.
        game.run(() -> game.write("kubejs/server_scripts/tetra_data.js", """
                hp_TetraDataEvents.queue(event => {
                    event.entry('materials', 'metal/mithril').merge({ durability: 1000 })
                })
                """), "hp_tetra_data_kubejs apply");

        // The server entry's durability of 1000 is merged onto the startup mithril entry, so the
        // startup key "mithril" survives.
        JsonObject mithril = game.loaded("materials", "metal/mithril").getAsJsonObject();
        assertEquals(1000, mithril.get("durability").getAsInt());
        assertEquals("mithril", mithril.get("key").getAsString());
        // findFirst picks the load before apply; setReplace(true) made the server entry replace
        // the startup steel entry, leaving only {"key":"plain"}.
        assertEquals(JsonParser.parseString("{\"key\":\"plain\"}"), game.output.lines()
                .filter(line -> line.contains("tetra -   materials metal/steel = ")).findFirst()
                .map(line -> JsonParser.parseString(line.substring(line.indexOf(" = ") + 3))).orElseThrow());
        // Tin does appear in an early load, but loaded gives null: the later "Loaded ...
        // materials" line resets its result and tin is not listed after apply.
        assertTrue(game.output.contains("tetra -   materials metal/tin = "));
        assertNull(game.loaded("materials", "metal/tin"));
        assertTrue(game.output.contains("[tetra_data_kubejs] server reload timings: beginStaging="));
        // contains only requires that some reload logged these counts.
        assertTrue(game.output.contains("[tetra_data_kubejs] tetra inject timings: entries=3, injected=3"));
    }

    @Test
    void injectedDataIsNormalizedAndInvalidEntriesAreNotInjected() throws Exception {
        // The datapack file defines the improvement key sword/keen_edge, so that key is known when
        // the material's improvements are checked.
        GameFolder game = new GameFolder(folder)
                .write("datapacks/example_pack/data/tetra/improvements/sword/edge.json", "[{\"key\": \"sword/keen_edge\", \"level\": 1}]")
                .write("kubejs/server_scripts/tetra_data.js", """
                hp_TetraDataEvents.queue(event => {
                    event.entry('materials', 'metal/mithril').merge({ improvements: { 'sword/edge': 1, 'sword/keen_edge': 3, 'Sword/Serrated': 1 } })
                    event.entry('modules', 'double/head').merge({ type: 'tetra:multi_module', slots: ['a', 'b', 'c'], slotSuffixes: ['_a'] })
                    event.entry('improvements', 'sword/keen').merge([{ key: 'sword/keen', group: 'keen' }, { level: 1 }, { level: 2, group: 'sharp' }])
                    event.entry('modules', 'sword/broken').merge({ variants: { key: 'x' } })
                })
                """);
        // The extra reload means loaded reports the data from this reload rather than from
        // startup.
        game.run("hp_tetra_data_kubejs reload tetra");

        // Of the three improvement keys, sword/edge is absent from the result, keen_edge keeps its
        // level 3, and Sword/Serrated comes back lowercased.
        assertEquals(JsonParser.parseString("{\"sword/keen_edge\": 3, \"sword/serrated\": 1}"),
                game.loaded("materials", "metal/mithril").getAsJsonObject().get("improvements"));
        // Three slots against one suffix: the suffix list is padded with empty strings to length
        // three.
        assertEquals(JsonParser.parseString("[\"_a\", \"\", \"\"]"),
                game.loaded("modules", "double/head").getAsJsonObject().get("slotSuffixes"));
        // Three elements go in and two come out: the first, with only key and group, is folded
        // into each later element, and the third keeps its own group "sharp".
        assertEquals(JsonParser.parseString("[{\"key\": \"sword/keen\", \"group\": \"keen\", \"level\": 1},"
                + " {\"key\": \"sword/keen\", \"group\": \"sharp\", \"level\": 2}]"), game.loaded("improvements", "sword/keen"));
        assertNull(game.loaded("modules", "sword/broken"));
        assertTrue(game.output.contains("invalid modules entry sword/broken: \"variants\" must be an array"));
        // The counts add up: 5 injected + 0 skipped + 1 failed validation = 6 entries.
        assertTrue(game.output.contains("entries=6, injected=5, skipped=0, validationFailed=1"));
    }

    @Test
    void translationsAndRemapsFromScriptsReachTheLangFileAndTheData() throws Exception {
        // The startup script runs its calls in order, so hasTranslation already sees tetra.new
        // created by the earlier remap.
        GameFolder game = new GameFolder(folder)
                .write("kubejs/startup_scripts/lang.js", """
                hp_TetraDataEvents.register(event => {
                    event.addTranslation('EN_US', 'tetra.old', 'Moved')
                    event.addTranslation('en_us', 'tetra.taken', 'Kept')
                    event.addTranslation('en_us', 'tetra.gone', 'Dropped')
                    event.remapTranslation('tetra.old', 'tetra.new')
                    event.remapTranslation('tetra.gone', 'tetra.taken')
                    if (event.hasTranslation('en_us', 'tetra.new')) event.addTranslation('de_de', 'tetra.new', 'Verschoben')
                })
                """)
                .write("kubejs/server_scripts/rename.js", """
                hp_TetraDataEvents.queue(event => {
                    const old = event.entry('materials', 'metal/old').merge({ key: 'old', primary: 1 })
                    event.entry('materials', 'metal/new').merge({ secondary: 2 })
                    event.remapEntryKey(old, 'metal/old', 'metal/new')
                })
                """);
        // The lang files are read from kubejs/generated, where the asset generator writes them
        // during this run.
        game.run();

        JsonObject english = JsonParser.parseString(game.read("kubejs/generated/assets/tetra/lang/en_us.json")).getAsJsonObject();
        // The remap moves "Moved" from tetra.old to tetra.new, and 'EN_US' lands in en_us.
        assertEquals("Moved", english.get("tetra.new").getAsString());
        // Remapping tetra.gone onto the existing tetra.taken keeps "Kept" and drops "Dropped".
        assertEquals("Kept", english.get("tetra.taken").getAsString());
        assertFalse(english.has("tetra.old") || english.has("tetra.gone"));
        // This key comes from the example folder, not from lang.js, so the scripted translations
        // are added alongside it.
        assertEquals("Mithril", english.get("tetra.material.mithril").getAsString());
        assertTrue(game.read("kubejs/generated/assets/tetra/lang/de_de.json").contains("Verschoben"));
        assertNull(game.loaded("materials", "metal/old"));
        // remapEntryKey moves the old entry onto metal/new, so {key: old, primary: 1} and
        // {secondary: 2} merge into one entry and metal/old disappears.
        assertEquals(JsonParser.parseString("{\"key\": \"old\", \"primary\": 1, \"secondary\": 2}"), game.loaded("materials", "metal/new"));
    }
}
