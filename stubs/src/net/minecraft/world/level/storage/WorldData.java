// Stand-in for Minecraft's WorldData: what the world saves of its data packs.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.WorldDataConfiguration;

public interface WorldData {
    WorldDataConfiguration m_6645_();
}
