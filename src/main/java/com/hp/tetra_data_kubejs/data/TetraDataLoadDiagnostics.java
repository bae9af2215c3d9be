/*
 * Checks the JSON a scripted entry produces against the shape Tetra loads for its directory,
 * finding at most one problem and logging it with the entry's directory and key. Improvements may
 * be an object or an array of objects; modules and schematics must be objects whose variants or
 * outcomes member, when present, is an array; every other directory only needs an object.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

public final class TetraDataLoadDiagnostics {
    private TetraDataLoadDiagnostics() {
    }

    /**
     * True when the JSON has the shape Tetra loads for the entry's directory; otherwise logs what
     * is wrong and returns false.
     */
    public static boolean validateScriptedEntry(ScriptedTetraEntry entry, JsonElement json) {
        String problem = findProblem(entry.getDirectory(), json);
        if (problem == null) {
            return true;
        }
        TetraDataKubejs.LOGGER.warn("[tetra_data_kubejs] invalid {} entry {}: {}", entry.getDirectory(), entry.getKey(), problem);
        return false;
    }

    private static String findProblem(String directory, JsonElement json) {
        // An improvements array stops at the first element that is not an object, and an empty
        // array passes; an array in any other directory falls through to the object check and
        // fails.
        if ("improvements".equals(directory) && json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    return "every element of an improvements array must be an object";
                }
            }
            return null;
        }
        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            return "improvements".equals(directory) ? "expected an object or an array of objects" : "expected an object";
        }
        if ("modules".equals(directory) && object.has("variants") && !object.get("variants").isJsonArray()) {
            return "\"variants\" must be an array";
        }
        if ("schematics".equals(directory) && object.has("outcomes") && !object.get("outcomes").isJsonArray()) {
            return "\"outcomes\" must be an array";
        }
        return null;
    }
}
