// Stand-in for Tetra's DataManager: its data stores, one each for materials, modules, improvements
// and schematics.
package se.mickelus.tetra.data;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;

import se.mickelus.mutil.data.DataStore;

public class DataManager {
    public static DataManager instance;

    private final DataStore<?>[] dataStores = {
        new DataStore<>("materials"),
        new DataStore<>("modules"),
        new DataStore<>("improvements"),
        new DataStore<>("schematics")
    };

    public DataManager() {
        instance = this;
    }

    /**
     * The reload listener the server runs after every data pack reload.
     */
    public void reload(ResourceManager resourceManager) {
        for (DataStore<?> dataStore : dataStores) {
            dataStore.reload(resourceManager, InactiveProfiler.f_18554_);
        }
    }
}
