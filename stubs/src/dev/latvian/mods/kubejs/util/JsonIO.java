// Stand-in for KubeJS's JsonIO: script values to JSON and JSON to text.
package dev.latvian.mods.kubejs.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public final class JsonIO {
    private JsonIO() {
    }

    public static String toString(JsonElement json) {
        return json.toString();
    }

    /**
     * Maps, lists, strings, numbers and booleans from scripts; whole numbers stay whole.
     */
    public static JsonElement of(Object value) {
        if (value instanceof Wrapper wrapper) {
            value = wrapper.unwrap();
        }
        if (value == null || Undefined.isUndefined(value)) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement json) {
            return json;
        } else if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            map.forEach((key, member) -> object.add(String.valueOf(key), of(member)));
            return object;
        } else if (value instanceof Iterable<?> list) {
            JsonArray array = new JsonArray();
            list.forEach(element -> array.add(of(element)));
            return array;
        } else if (value instanceof Number number) {
            return new JsonPrimitive(number.doubleValue() % 1 == 0 ? (Number) number.longValue() : number);
        } else if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        return new JsonPrimitive(value.toString());
    }
}
