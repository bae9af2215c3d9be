// Stand-in for Minecraft's ProfilerFiller: takes profiling sections during a reload.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String section);

    void pop();
}
