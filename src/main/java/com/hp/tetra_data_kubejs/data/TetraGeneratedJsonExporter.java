/*
 * Writes generated Tetra JSON entries as pretty-printed files under the KubeJS
 * server/generated/tetra_data_kubejs folder. prepareExports wipes and recreates the
 * tetra/materials, improvements, modules or schematics folder, but only for keys that some entry
 * in the batch uses. writeEntry then writes one file per entry. The fixed directory map doubles as
 * the list of accepted keys. Calling prepareExports after writeEntry would delete files just
 * written, and IO failures are logged as warnings rather than thrown.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class TetraGeneratedJsonExporter {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = KubeJSPaths.DIRECTORY.resolve("server")
            .resolve("generated")
            .resolve("tetra_data_kubejs");
    /**
     * LinkedHashMap keeps insertion order, so prepareExports visits the four folders in the order
     * they are put in the static block.
     */
    private static final Map<String, Path> EXPORTED_DIRECTORIES = new LinkedHashMap<>();

    static {
        EXPORTED_DIRECTORIES.put("materials", ROOT.resolve("tetra").resolve("materials"));
        EXPORTED_DIRECTORIES.put("improvements", ROOT.resolve("tetra").resolve("improvements"));
        EXPORTED_DIRECTORIES.put("modules", ROOT.resolve("tetra").resolve("modules"));
        EXPORTED_DIRECTORIES.put("schematics", ROOT.resolve("tetra").resolve("schematics"));
    }

    private TetraGeneratedJsonExporter() {
    }

    public static Path root() {
        return ROOT;
    }

    /**
     * Null or empty input returns at once and clears nothing. A batch holding only "materials"
     * entries empties tetra/materials and leaves the other three folders untouched. A failure on
     * one folder is logged and the loop moves on to the next.
     */
    public static void prepareExports(Collection<ScriptedTetraEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Path> exportEntry : EXPORTED_DIRECTORIES.entrySet()) {
            boolean hasAnyEnabled = entries.stream()
                    .anyMatch(entry -> exportEntry.getKey().equals(entry.getDirectory()));
            if (!hasAnyEnabled) {
                continue;
            }

            try {
                clearDirectory(exportEntry.getValue());
                // clearDirectory also deletes the folder itself, so it is recreated here, empty.
                Files.createDirectories(exportEntry.getValue());
            } catch (IOException exception) {
                TetraDataKubejs.LOGGER.warn("Failed to prepare generated {} json export directory", exportEntry.getKey(), exception);
            }
        }
    }

    public static void writeEntry(ScriptedTetraEntry entry, JsonElement json) {
        if (entry == null || json == null || json.isJsonNull()) {
            return;
        }

        // This lookup only rejects keys outside the four known ones; the output path below comes
        // from the resource id, not from exportDirectory.
        Path exportDirectory = EXPORTED_DIRECTORIES.get(entry.getDirectory());
        if (exportDirectory == null) {
            return;
        }

        ResourceLocation resourceId = entry.getResourceId();
        if (resourceId == null) {
            return;
        }

        Path output = ROOT
                .resolve(resourceId.m_135827_())
                .resolve(resourceId.m_135815_());

        try {
            Files.createDirectories(output.getParent());
            // The appended line separator gives the file a trailing newline, and the unchanged
            // check below compares the contents including it.
            String contents = PRETTY_GSON.toJson(json) + System.lineSeparator();

            // Only rewrite the file when its contents actually changed
            if (!Files.exists(output)
                    || !Files.readString(output, StandardCharsets.UTF_8).equals(contents)) {
                Files.writeString(output, contents, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            TetraDataKubejs.LOGGER.warn("Failed to write generated {} json {}", entry.getDirectory(), output, exception);
        }
    }

    /**
     * Removes the directory and everything under it, the directory itself included; a missing
     * directory is a no-op. Failures are thrown rather than logged, so the caller decides how to
     * handle them.
     */
    static void clearDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        // Delete children before their parents; IO failures inside the lambda are tunnelled out as RuntimeException
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse path order puts each child before its parent (a/b/c, then a/b, then a), so
            // every directory is already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException exception) {
                            throw new RuntimeException(exception);
                        }
                    });
        } catch (RuntimeException exception) {
            // Restores the checked IOException, whether it was wrapped in the lambda above or
            // raised by Files.walk as an UncheckedIOException; other runtime exceptions propagate
            // unchanged.
            if (exception.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw exception;
        }
    }
}
