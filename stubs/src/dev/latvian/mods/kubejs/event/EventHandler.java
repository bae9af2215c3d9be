// Stand-in for KubeJS's EventHandler: the script listeners of one event, posted to by the mod.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventHandler {
    public final String name;
    public final ScriptType scriptType;
    private final List<Consumer<EventJS>> listeners = new ArrayList<>();

    EventHandler(String name, ScriptType scriptType) {
        this.name = name;
        this.scriptType = scriptType;
    }

    public void listen(Consumer<EventJS> listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Calls the listeners that scripts of that type added, in order.
     */
    public void post(ScriptType type, EventJS event) {
        if (type == scriptType) {
            List.copyOf(listeners).forEach(listener -> listener.accept(event));
        }
    }
}
