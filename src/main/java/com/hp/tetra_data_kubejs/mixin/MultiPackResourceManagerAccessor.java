/*
 * A Mixin accessor on MultiPackResourceManager that reads its Map<String, FallbackResourceManager>
 * field; with remap false, the field name is used exactly as written.
 */
package com.hp.tetra_data_kubejs.mixin;

import java.util.Map;

import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiPackResourceManager.class)
public interface MultiPackResourceManagerAccessor {
    @Accessor(value = "f_203794_", remap = false)
    Map<String, FallbackResourceManager> tetraDataKubejs$getNamespacedManagers();
}
