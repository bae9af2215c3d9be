/*
 * Forge mod class registered under MOD_ID; its constructor only logs a load line, and the other
 * classes log through LOGGER.
 */
package com.hp.tetra_data_kubejs;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(TetraDataKubejs.MOD_ID)
public final class TetraDataKubejs {
    public static final String MOD_ID = "tetra_data_kubejs";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public TetraDataKubejs() {
        LOGGER.info("[tetra_data_kubejs] loaded");
    }
}
