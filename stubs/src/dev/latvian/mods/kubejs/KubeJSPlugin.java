// Stand-in for KubeJS's KubeJSPlugin: the hooks KubeJS calls on every plugin.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;

public abstract class KubeJSPlugin {
    public void registerEvents() {
    }

    public void initStartup() {
    }

    public void onServerReload() {
    }

    public void generateAssetJsons(AssetJsonGenerator generator) {
    }
}
