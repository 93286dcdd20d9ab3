/*
 * Reads typed values out of nested JSON by a dotted key path. The public valueForKeyPath splits
 * the path at dots, and the private overload descends one key per level. The typed getters wrap it
 * and return their default for a null object or path, a missing value, or a value of another type.
 */
package tv.belsario.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONReader {

    private static final String LOG_TAG = JSONReader.class.getName();

    public static int getInteger(JSONObject json, String keyPath, int defaultValue) {
        if (null != json && null != keyPath) {
            Object value = valueForKeyPath(json, keyPath);
            // Only an Integer passes, so a number parsed as a Long or a Double yields the default.
            if ((null == value) || !(value instanceof Integer)) {
                return defaultValue;
            } else {
                return (Integer) value;
            }
        } else {
            return defaultValue;
        }
    }

    public static Boolean getBoolean(JSONObject json, String keyPath, Boolean defaultValue) {
        if (null != json && null != keyPath) {
            Object value = valueForKeyPath(json, keyPath);
            if ((null == value) || !(value instanceof Boolean)) {
                return defaultValue;
            } else {
                return (Boolean) value;
            }
        } else {
            return defaultValue;
        }
    }

    public static String getString(JSONObject json, String keyPath, String defaultValue) {
        if (null != json && null != keyPath) {
            Object value = valueForKeyPath(json, keyPath);
            if ((null == value) || !(value instanceof String)) {
                return defaultValue;
            } else {
                return (String) value;
            }
        } else {
            return defaultValue;
        }
    }

    public static JSONArray getJSONArray(JSONObject json, String keyPath, JSONArray defaultValue) {
        if ((null != json) && (null != keyPath)) {
            Object value = valueForKeyPath(json, keyPath);
            if ((null == value) || !(value instanceof JSONArray)) {
                return defaultValue;
            } else {
                return (JSONArray) value;
            }
        } else {
            return defaultValue;
        }
    }

    @Nullable
    public static Object valueForKeyPath(@NonNull JSONObject json, @NonNull String keyPath) {
        // Keys that contain a literal dot cannot be addressed, since every dot splits the path.
        String[] keys = keyPath.split("\\.");
        return valueForKeyPath(json, Arrays.asList(keys), 0);
    }

    @Nullable
    private static Object valueForKeyPath(@NonNull JSONObject json, @NonNull List<String> keys, int index) {
        // Guards against an index outside the key list by logging it and returning null.
        if ((index < 0) || (index > keys.size() - 1)) {
            Logger.e(LOG_TAG, "No value found at the index = " + index + " in the keys = " + Arrays.toString(keys.toArray()));
            return null;
        } else if (index == keys.size() - 1) {
            return json.opt(keys.get(index));
        } else if (json.has(keys.get(index))) {
            Object value = json.opt(keys.get(index));
            if (null == value) {
                return null;
            } else {
                if (value instanceof JSONArray) {
                    // An array along the path is replaced by its first element, so "a.b" on
                    // {"a":[{"b":1},{"b":2}]} gives 1. An empty array gives null.
                    value = ((JSONArray)value).opt(0); // For now,  use the first object in the array
                }
                // Intermediate path elements must be objects to descend into
                if (!(value instanceof JSONObject)) {
                    return null;
                }
                return valueForKeyPath((JSONObject)value, keys, index + 1);
            }
        } else {
            return null;
        }
    }
}
