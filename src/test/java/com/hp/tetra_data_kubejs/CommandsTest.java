/*
 * Runs the /hp_tetra_data_kubejs commands end to end in a temporary game folder through
 * GameFolder. GameFolder writes and reads files, runs commands and collects their replies in
 * output, and gives the JSON Tetra loaded for a directory and key via loaded. Tests that change
 * scripts or packs do so in the callback given to run, so the command under test must pick the
 * change up. The rest check exports, typings, snippets, the debug switch and the operator
 * requirement.
 */
package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.command.TetraDataCommands;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /hp_tetra_data_kubejs commands, typed into the stand-in server.
 */
class CommandsTest {
    /**
     * The KJS export root, relative to the game folder, matching the exporter's ROOT under kubejs.
     */
    private static final String KJS = "kubejs/server/generated/tetra_data_kubejs_kjs/";
    /**
     * A durability of 1234 seen after a command shows that this server script was run again.
     */
    private static final String MITHRIL_1234 = """
            hp_TetraDataEvents.queue(event => {
                event.entry('materials', 'metal/mithril').merge({ durability: 1234 })
            })
            """;

    @TempDir
    Path folder;

    @Test
    void applyRerunsServerScriptsAndReloadsNewButNotDisabledPacks() throws Exception {
        // disabled_datapacks.txt lists off_pack before start, so its lead.json must stay unloaded
        // even though apply picks up the new copper pack.
        GameFolder game = new GameFolder(folder).write("disabled_datapacks.txt", "file/off_pack\n");
        game.run(() -> game.write("kubejs/server_scripts/tetra_data.js", MITHRIL_1234)
                .write("datapacks/new_pack/data/tetra/materials/metal/copper.json", "{\"key\": \"copper\"}")
                .write("datapacks/off_pack/data/tetra/materials/metal/lead.json", "{\"key\": \"lead\"}"),
                "/hp_tetra_data_kubejs apply");

        // This reply shows that apply ran a full datapack reload.
        assertTrue(game.output.contains("Running datapack reload..."));
        assertEquals(1234, game.loaded("materials", "metal/mithril").getAsJsonObject().get("durability").getAsInt());
        assertEquals(JsonParser.parseString("{\"key\": \"copper\"}"), game.loaded("materials", "metal/copper"));
        assertNull(game.loaded("materials", "metal/lead"));
    }

    @Test
    void reloadTetraRerunsServerScriptsAndReloadsOnlyTetraData() throws Exception {
        GameFolder game = new GameFolder(folder);
        game.run(() -> game.write("kubejs/server_scripts/tetra_data.js", MITHRIL_1234)
                .write("datapacks/new_pack/data/tetra/materials/metal/copper.json", "{}"),
                "hp_tetra_data_kubejs reload tetra");

        // The reply states that KubeJS server_scripts were reloaded and that Tetra data was
        // reloaded on its own.
        assertTrue(game.output.contains("已重载 KubeJS server_scripts 并单独重载 Tetra 数据。"));
        assertEquals(1234, game.loaded("materials", "metal/mithril").getAsJsonObject().get("durability").getAsInt());
        // A pack added after start is not picked up by reload tetra, unlike apply, and the absence
        // of "Reloading!" means no full reload ran.
        assertNull(game.loaded("materials", "metal/copper"));
        assertFalse(game.output.contains("Reloading!"));
    }

    @Test
    void schematicDebugAnswersWithTheStateItLeaves() throws Exception {
        // Commands work with or without a leading slash; the output echoes each command after "> "
        // and then its reply.
        String output = new GameFolder(folder).run("hp_tetra_data_kubejs schematic_debug status",
                "hp_tetra_data_kubejs schematic_debug on", "hp_tetra_data_kubejs schematic_debug toggle",
                "hp_tetra_data_kubejs schematic_debug toggle", "hp_tetra_data_kubejs schematic_debug off",
                "hp_tetra_data_kubejs schematic_debug status");

        // Starting from off, the steps on, toggle, toggle and off leave the switch on, off, on and
        // off, and each reply names the state it leaves; both status replies say it is off.
        assertTrue(output.contains("当前为关闭状态。\n> hp_tetra_data_kubejs schematic_debug on\n加工台 schematic 调试日志已开启。\n"
                + "> hp_tetra_data_kubejs schematic_debug toggle\n加工台 schematic 调试日志已关闭。\n"
                + "> hp_tetra_data_kubejs schematic_debug toggle\n加工台 schematic 调试日志已开启。\n"
                + "> hp_tetra_data_kubejs schematic_debug off\n加工台 schematic 调试日志已关闭。\n"
                + "> hp_tetra_data_kubejs schematic_debug status\n加工台 schematic 调试日志当前为关闭状态。"), output);
    }

    @Test
    void exportKjsWritesScriptsThatInjectTheSameJson() throws Exception {
        GameFolder game = new GameFolder(folder);
        // A stale script planted before export must be gone afterward.
        game.write(KJS + "materials/stale.js", "");
        game.run("hp_tetra_data_kubejs export_kjs");
        JsonElement iron = game.loaded("materials", "metal/iron");

        // The count in the reply must equal the number of files on disk under the KJS root.
        Matcher count = Pattern.compile("已导出 (\\d+) 个 tetra 数据文件为 KJS 脚本").matcher(game.output);
        assertTrue(count.find());
        try (Stream<Path> scripts = Files.walk(folder.resolve(KJS))) {
            assertEquals(Integer.parseInt(count.group(1)), scripts.filter(Files::isRegularFile).count());
        }
        assertFalse(game.exists(KJS + "materials/stale.js"));
        // With both default tetra_data.js scripts and the pack's iron.json deleted, the exported
        // iron.js is the only source of metal/iron, so equality shows the script rebuilds the JSON
        // loaded before.
        Files.delete(folder.resolve("kubejs/startup_scripts/tetra_data.js"));
        Files.delete(folder.resolve("kubejs/server_scripts/tetra_data.js"));
        Files.delete(folder.resolve("datapacks/example_pack/data/tetra/materials/metal/iron.json"));
        game.run(() -> game.write("kubejs/server_scripts/iron.js", game.read(KJS + "materials/metal/iron.js")),
                "hp_tetra_data_kubejs apply");

        assertEquals(iron, game.loaded("materials", "metal/iron"));
    }

    @Test
    void exportKjsGroupedWritesOneScriptPerSchematicWithWhatItsOutcomesProduce() throws Exception {
        // One outcome names module sword/blade and improvement sword/notched, and the suffix _long
        // adds sword/blade_long; teeth.json matches only through its inner key.
        GameFolder game = new GameFolder(folder)
                .write("datapacks/example_pack/data/tetra/schematics/sword/blade.json", """
                {"keySuffixes": ["_long"], "outcomes": [{"moduleKey": "sword/blade", "improvements": {"sword/notched": 1}}]}
                """)
                .write("datapacks/example_pack/data/tetra/modules/sword/blade_long.json", "{}")
                .write("datapacks/example_pack/data/tetra/improvements/sword/teeth.json", "[{\"key\": \"sword/notched\"}]");
        game.run("hp_tetra_data_kubejs export_kjs_grouped");

        String script = game.read(KJS + "grouped/sword/blade.js");
        assertTrue(script.startsWith("hp_TetraDataEvents.queue(event => {"));
        for (String entry : new String[] {"\"schematics\", \"sword/blade\"", "\"modules\", \"sword/blade\"",
                "\"modules\", \"sword/blade_long\"", "\"improvements\", \"sword/teeth\""}) {
            assertTrue(script.contains("event.entry(" + entry + ").merge("), entry);
        }
        // sword/serrated is not named by the outcome and materials belong to no schematic, so
        // neither may appear.
        assertFalse(script.contains("entry(\"improvements\", \"sword/serrated\")") || script.contains("entry(\"materials\""));
    }

    @Test
    void exportGeneratedWritesEachEntrysFinalJsonAndCountsTheRest() throws Exception {
        // ghost merges onto a file that does not exist and has no data of its own, so it produces
        // nothing and is the one skipped; broken sets outcomes to a string and fails validation.
        GameFolder game = new GameFolder(folder).write("kubejs/server_scripts/more.js", """
                hp_TetraDataEvents.queue(event => {
                    event.entry('materials', 'metal/ghost').setMergeExisting(true)
                    event.entry('schematics', 'broken').merge({ outcomes: 'none' })
                })
                """);
        game.run("hp_tetra_data_kubejs export_generated");

        // The reply gives 5 written, 1 skipped and 1 invalid, together with the output folder.
        assertTrue(game.output.contains("已导出 5 个 tetra JSON 到 " + folder.resolve("kubejs/server/generated/tetra_data_kubejs")
                + "，跳过 1 个，校验失败 1 个。"), game.output);
        String generated = "kubejs/server/generated/tetra_data_kubejs/tetra/";
        // The exported file equals what Tetra loaded, so it holds the final merged JSON.
        assertEquals(game.loaded("materials", "metal/mithril"), JsonParser.parseString(game.read(generated + "materials/metal/mithril.json")));
        assertTrue(game.exists(generated + "improvements/sword/keen.json"));
        assertFalse(game.exists(generated + "materials/metal/ghost.json") || game.exists(generated + "schematics/broken.json"));
        // The invalid schematic is not loaded either.
        assertNull(game.loaded("schematics", "broken"));
    }

    @Test
    void reloadCompletionsWritesTypingsOfDataPackAndScriptKeysAndSnippets() throws Exception {
        GameFolder game = new GameFolder(folder);
        game.run("hp_tetra_data_kubejs reload_completions");

        String typings = game.read("kubejs/probe/user/tetra_data_kubejs.d.ts");
        // Material keys from the example pack and from the scripts appear together, sorted and
        // quoted.
        assertTrue(typings.contains("MaterialKey = \"metal/iron\" | \"metal/mithril\" | \"metal/steel\";"), typings);
        assertTrue(typings.contains("\"sword/blade\": \"blade/iron\" | \"blade/mithril\";"), typings);
        assertTrue(typings.contains("ImprovementGroup = \"keen\" | \"serrated\";"), typings);
        assertNotNull(JsonParser.parseString(game.read(".vscode/tetra_data_kubejs.code-snippets"))
                .getAsJsonObject().get("hp_TetraDataEvents.queue"));
    }

    @Test
    void onlyOperatorsReachTheCommands() throws Exception {
        // Registering directly on this server's dispatcher lets the test choose each source's
        // permission level.
        MinecraftServer server = new MinecraftServer(null, null);
        TetraDataCommands.register(new RegisterCommandsEvent(server.getCommands()));

        // At level 1 the command does not parse, which throws CommandSyntaxException; at level 2
        // it runs and returns 1.
        assertThrows(CommandSyntaxException.class,
                () -> server.getCommands().execute("hp_tetra_data_kubejs schematic_debug status", new CommandSourceStack(server, 1)));
        assertEquals(1, server.getCommands().execute("hp_tetra_data_kubejs schematic_debug status", new CommandSourceStack(server, 2)));
    }
}
