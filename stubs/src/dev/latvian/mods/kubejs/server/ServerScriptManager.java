// Stand-in for KubeJS's ServerScriptManager: runs the server scripts and wraps each new set of
// server data packs with KubeJS's virtual packs. At the return of wrapResourceManager it runs the
// mixin handlers that target it, as Mixin does when it weaves this class.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.util.LinkedList;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.StandInMixins;

public class ServerScriptManager extends ScriptManager {
    public static ServerScriptManager instance;

    public ServerScriptManager() {
        super(ScriptType.SERVER);
    }

    /**
     * The manager passed in is ignored, and only the server scripts run again.
     */
    public void reload(ResourceManager resourceManager) {
        reload();
    }

    public MultiPackResourceManager wrapResourceManager(CloseableResourceManager resourceManager) {
        VirtualKubeJSDataPack virtualDataPackLow = new VirtualKubeJSDataPack(false);
        VirtualKubeJSDataPack virtualDataPackHigh = new VirtualKubeJSDataPack(true);
        LinkedList<PackResources> packs = new LinkedList<>(resourceManager.m_7536_().toList());
        packs.addFirst(virtualDataPackLow);
        packs.addLast(virtualDataPackHigh);
        MultiPackResourceManager wrappedResourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        // The virtual packs stay empty here, unless a mixin handler adds to them; KubeJS posts its
        // low and high priority data events so scripts can fill them.
        reload(wrappedResourceManager);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::onServerReload);
        CallbackInfoReturnable<MultiPackResourceManager> callback =
                new CallbackInfoReturnable<>("wrapResourceManager", false, wrappedResourceManager);
        StandInMixins.atReturn(this, "wrapResourceManager",
                resourceManager, callback, virtualDataPackLow, virtualDataPackHigh, packs, wrappedResourceManager);
        return wrappedResourceManager;
    }
}
