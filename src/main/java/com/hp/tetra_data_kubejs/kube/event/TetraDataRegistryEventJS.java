/*
 * Holds the scope as a final field set once by the constructor, so every call made through one
 * event lands in the same scope; the methods add no logic of their own.
 */
package com.hp.tetra_data_kubejs.kube.event;

import com.hp.tetra_data_kubejs.data.ScriptedTetraEntry;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import dev.latvian.mods.kubejs.event.EventJS;

/**
 * The script API of hp_TetraDataEvents; each call goes to TetraScriptRegistry with this event's
 * scope.
 */
public class TetraDataRegistryEventJS extends EventJS {
    private final TetraScriptRegistry.Scope scope;

    public TetraDataRegistryEventJS(TetraScriptRegistry.Scope scope) {
        this.scope = scope;
    }

    /**
     * Returns the registry's entry so scripts can chain on it, as in event.entry("materials",
     * "metal/iron").merge({ durability: 1 }).
     */
    public ScriptedTetraEntry entry(String directory, String key) {
        return TetraScriptRegistry.entry(scope, directory, key);
    }

    public void addTranslation(String language, String fullKey, String value) {
        TetraScriptRegistry.addTranslation(scope, language, fullKey, value);
    }

    public boolean hasTranslation(String language, String fullKey) {
        return TetraScriptRegistry.hasTranslation(scope, language, fullKey);
    }

    public void remapTranslation(String oldFullKey, String newFullKey) {
        TetraScriptRegistry.remapTranslation(scope, oldFullKey, newFullKey);
    }

    public void remapEntryKey(ScriptedTetraEntry entry, String oldKey, String newKey) {
        TetraScriptRegistry.remapEntryKey(scope, entry, oldKey, newKey);
    }

    public void setDebugOutput(boolean enabled) {
        TetraScriptRegistry.setDebugOutput(scope, enabled);
    }
}
