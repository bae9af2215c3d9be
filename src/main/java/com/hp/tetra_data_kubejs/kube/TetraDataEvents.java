/*
 * Declares the hp_TetraDataEvents script group: register belongs to startup scripts and queue to
 * server scripts, and both pass a TetraDataRegistryEventJS.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

public interface TetraDataEvents {
    EventGroup GROUP = EventGroup.of("hp_TetraDataEvents");

    EventHandler REGISTER = GROUP.startup("register", () -> TetraDataRegistryEventJS.class);
    EventHandler QUEUE = GROUP.server("queue", () -> TetraDataRegistryEventJS.class);
}
