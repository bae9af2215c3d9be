/*
 * Builds a VS Code snippets file with one snippet per hp_TetraDataEvents call form and writes it
 * into .vscode beside the KubeJS directory, replacing any previous file. Bodies use VS Code tab
 * stops: $1 is a cursor stop and ${1:materials} is a stop with default text.
 */
package com.hp.tetra_data_kubejs.kube;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes VS Code snippets for the hp_TetraDataEvents API to .vscode in the game folder.
 */
public final class TetraDataProbeSnippets {
    private TetraDataProbeSnippets() {
    }

    public static void writeSnippets() throws IOException {
        JsonObject snippets = new JsonObject();
        add(snippets, "hp_TetraDataEvents.register", "Registers tetra data in a startup script",
                "hp_TetraDataEvents.register(event => {", "\t$1", "})");
        add(snippets, "hp_TetraDataEvents.queue", "Queues tetra data in a server script",
                "hp_TetraDataEvents.queue(event => {", "\t$1", "})");
        add(snippets, "event.entry", "Merges JSON into a tetra data entry",
                "event.entry(\"${1:materials}\", \"${2:key}\").merge({", "\t$3", "})");
        add(snippets, "event.addTranslation", "Adds a translation",
                "event.addTranslation(\"${1:en_us}\", \"${2:key}\", \"${3:value}\")");

        // The parent of the KubeJS directory is the folder that holds kubejs, so .vscode sits next
        // to it.
        Path output = KubeJSPaths.DIRECTORY.getParent().resolve(".vscode").resolve("tetra_data_kubejs.code-snippets");
        Files.createDirectories(output.getParent());
        Files.writeString(output, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(snippets) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * The prefix doubles as the snippet name.
     */
    private static void add(JsonObject snippets, String prefix, String description, String... body) {
        JsonObject snippet = new JsonObject();
        JsonArray lines = new JsonArray();
        // Each vararg string is one body line, so a body of one string gives a one-line snippet.
        for (String line : body) {
            lines.add(line);
        }
        snippet.addProperty("prefix", prefix);
        snippet.add("body", lines);
        snippet.addProperty("description", description);
        // Adding a snippet whose prefix is already used replaces the earlier one.
        snippets.add(prefix, snippet);
    }
}
