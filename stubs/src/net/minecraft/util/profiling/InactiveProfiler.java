// Stand-in for Minecraft's InactiveProfiler: a profiler that records nothing.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();

    private InactiveProfiler() {
    }

    @Override
    public void push(String section) {
    }

    @Override
    public void pop() {
    }
}
