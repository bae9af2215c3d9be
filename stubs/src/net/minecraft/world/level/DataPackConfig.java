// Stand-in for Minecraft's DataPackConfig: the world's disabled data packs.
package net.minecraft.world.level;

import java.util.List;

public class DataPackConfig {
    private final List<String> disabled;

    public DataPackConfig(List<String> disabled) {
        this.disabled = disabled;
    }

    public List<String> m_45855_() {
        return disabled;
    }
}
