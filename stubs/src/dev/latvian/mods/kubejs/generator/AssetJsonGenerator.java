// Stand-in for KubeJS's AssetJsonGenerator: writes each generated asset JSON under the game folder.
package dev.latvian.mods.kubejs.generator;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

/**
 * Generated asset JSON goes to disk here, pretty-printed at <root>/<namespace>/<path>.json; KubeJS
 * keeps it in memory for its generated resource pack.
 */
public class AssetJsonGenerator {
    private final Path root;

    public AssetJsonGenerator(Path root) {
        this.root = root;
    }

    public void json(ResourceLocation id, JsonElement json) {
        Path file = root.resolve(id.m_135827_()).resolve(id.m_135815_() + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
