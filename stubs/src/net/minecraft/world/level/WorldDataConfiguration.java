// Stand-in for Minecraft's WorldDataConfiguration: the world's data pack configuration.
package net.minecraft.world.level;

public record WorldDataConfiguration(DataPackConfig f_244096_) {
}
