// Stand-in for Tetra's DataStore: loads tetra:<directory>/**.json on every data pack reload and
// logs what it loaded. The stand-in keeps each file's JSON instead of Tetra's parsed data.
package se.mickelus.mutil.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStore<V> {
    private static final Logger LOGGER = LoggerFactory.getLogger("tetra");

    private final String directory;
    private Map<ResourceLocation, JsonElement> data = new TreeMap<>();

    public DataStore(String directory) {
        this.directory = directory;
    }

    /**
     * Prepare and apply run one after the other on the calling thread, where a Minecraft reload
     * listener prepares off the main thread and applies on it.
     */
    public void reload(ResourceManager resourceManager, ProfilerFiller profiler) {
        apply(prepare(resourceManager, profiler), resourceManager, profiler);
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> prepared = new TreeMap<>();
        String prefix = directory + "/";
        for (Map.Entry<ResourceLocation, Resource> file : resourceManager.m_214159_(directory,
                location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            try (Reader reader = file.getValue().m_215508_()) {
                prepared.put(new ResourceLocation("tetra", path.substring(prefix.length(), path.length() - ".json".length())),
                        JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load {}", file.getKey(), exception);
            }
        }
        return prepared;
    }

    protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        data = prepared;
        LOGGER.info("Loaded {} {}", data.size(), directory);
        data.forEach((key, json) -> LOGGER.info("  {} {} = {}", directory, key.m_135815_(), json));
    }
}
