/*
 * One process-wide flag: volatile makes each write visible to all threads, and the synchronized
 * toggle keeps two concurrent toggles from reading the same value.
 */
package com.hp.tetra_data_kubejs.debug;

/**
 * The switch behind /hp_tetra_data_kubejs schematic_debug; off at start.
 */
public final class SchematicVisibilityDebug {
    private static volatile boolean enabled;

    private SchematicVisibilityDebug() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static synchronized boolean toggle() {
        enabled = !enabled;
        return enabled;
    }
}
