// Stand-in for KubeJS's EventGroup: a named set of events, bound by its name in every script.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class EventGroup {
    private static final Map<String, EventGroup> REGISTERED = new LinkedHashMap<>();

    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    public static Map<String, EventGroup> getGroups() {
        return REGISTERED;
    }

    public void register() {
        REGISTERED.put(name, this);
    }

    /**
     * Both startup and server ignore eventType here, while KubeJS keeps it as the handler's event
     * type.
     */
    public EventHandler startup(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.STARTUP);
    }

    public EventHandler server(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.SERVER);
    }

    public Map<String, EventHandler> getHandlers() {
        return handlers;
    }

    private EventHandler add(String handlerName, ScriptType scriptType) {
        EventHandler handler = new EventHandler(this.name + "." + handlerName, scriptType);
        handlers.put(handlerName, handler);
        return handler;
    }
}
