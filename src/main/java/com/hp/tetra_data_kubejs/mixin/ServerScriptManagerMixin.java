/*
 * Hooks the end of the server script manager's resource-manager wrapping, hands the wrapped
 * multi-pack manager to TetraRuntimeDataPackManager, and then refreshes it only when that manager
 * asks for it.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.LinkedList;

import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(ServerScriptManager.class)
public class ServerScriptManagerMixin {
    /**
     * Runs at each return of wrapResourceManager. CAPTURE_FAILHARD requires the parameters after
     * cir to match that method's locals in order and type, or injection fails hard rather than
     * being skipped. remap = false uses the target name without mapping lookup.
     */
    @Inject(
        method = "wrapResourceManager",
        at = @At(
            value = "RETURN"
        ),
        locals = LocalCapture.CAPTURE_FAILHARD,
        remap = false
    )
    private void tetraDataKubejs$injectScriptedDataAfterReload(
        CloseableResourceManager resourceManager,
        CallbackInfoReturnable<MultiPackResourceManager> cir,
        VirtualKubeJSDataPack virtualDataPackLow,
        VirtualKubeJSDataPack virtualDataPackHigh,
        LinkedList<?> packs,
        MultiPackResourceManager wrappedResourceManager
    ) {
        TetraRuntimeDataPackManager.attach(wrappedResourceManager);

        // The check runs after attach, so any refresh uses the same wrapped manager that was just
        // attached.
        if (TetraRuntimeDataPackManager.needsRefreshAfterAttach()) {
            TetraRuntimeDataPackManager.refresh(wrappedResourceManager);
        }
    }
}
