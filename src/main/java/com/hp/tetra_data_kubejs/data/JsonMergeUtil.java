package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class JsonMergeUtil {
    private JsonMergeUtil() {
    }

    /**
     * Returns a new element: objects merge member by member, recursively, and anything else is
     * the overlay's. Neither input is changed.
     */
    public static JsonElement merge(JsonElement base, JsonElement overlay) {
        if (base == null || !base.isJsonObject() || !overlay.isJsonObject()) {
            return overlay.deepCopy();
        }
        JsonObject merged = base.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> member : overlay.getAsJsonObject().entrySet()) {
            merged.add(member.getKey(), merge(merged.get(member.getKey()), member.getValue()));
        }
        return merged;
    }
}
