package tv.belsario.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

  private static final String LOG_TAG = "JSONUtils";

  /**
   * Keys become upper-cased "PREFIX" + separator + key; a null prefix is formatted as the text
   * "null", so {"id":1} with null and "_" gives "NULL_ID".
   */
  public static JSONObject prefixAttributeKeysWith(@Nullable final String prefix, @NonNull final String separator, @Nullable JSONObject data) {
    JSONObject result = new JSONObject();

    if (null != data) {
      Iterator<String> keys = data.keys();
      while (keys.hasNext()) {
          String key = keys.next();

          try {
              // Keys that collide after upper-casing, such as "id" and "ID", keep only the last
              // one iterated.
              result.put(String.format("%s%s%s", prefix, separator, key).toUpperCase(), data.opt(key));

          } catch (Exception exception) {
              Logger.e(LOG_TAG, "Error prefixing attribute keys : " + exception.getLocalizedMessage());
          }
      }
    }

    return result;
  }

  /**
   * Serialize a Map to a JSON Object
   */
  public static JSONObject serialize(final HashMap<String, String> value) {
    JSONObject obj = new JSONObject();
    Iterator<String> keys = value.keySet().iterator();
    try {
      while (keys.hasNext()) {
        String key = keys.next();
        obj.put(key, value.get(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj;
  }

  /**
   * Deserialize a JSON Object to a Map
   */
  public static HashMap<String, String> deserialize(final String value) {
    HashMap<String, String> values = new HashMap<>();
    try {
      JSONObject obj = new JSONObject(value);
      Iterator<String> keys = obj.keys();
      while(keys.hasNext()){
        String key = keys.next();
        // getString converts non-string values to text; one failing key aborts the loop and
        // returns the entries read so far.
        values.put(key, obj.getString(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return values;
  }

  /**
   * Merge two json objects into a single json object
   *
   * TODO : Potential overwritten values
   */
  public static JSONObject merge(final JSONObject a, final JSONObject b) {
    // On any error the original a is returned unchanged, not a partial merge.
    JSONObject res = a;
    try {
      // Copies a through its string form so a is never mutated; keys in b overwrite keys in a.
      res = new JSONObject(a.toString());

      Iterator<String> keys = b.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        res.put(key, b.get(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      res = a;
    }
    return res;
  }

  /**
   * Convert an ArrayList to a JSON Array
   */
  public static JSONArray toJSONArray(final ArrayList<Long> value) {
    JSONArray arr = new JSONArray();
    for(Long val : value) {
      arr.put(val);
    }
    return arr;
  }

  /**
   * Flatten nested objects into a flat structure, joining nested keys with "."
   *
   * Example : convert value => {1: 2, 2: {3: 4}} to {1: 2, 2.3: 4}
   */
  public static void flatten(String path, JSONObject input, JSONObject output) throws JSONException {
    Iterator<String> keys = input.keys();
    while (keys.hasNext()) {
      String key = keys.next();

      String flatKey = key;

      // A null or empty path puts top-level keys in unprefixed.
      if (null != path && !path.isEmpty()) {
        flatKey = path + "." + flatKey;
      }

      // Only objects are descended into; arrays are copied as single values.
      if (input.opt(key) instanceof JSONObject) {
        flatten(flatKey, (JSONObject) input.opt(key), output);
      }
      else {
        output.put(flatKey, input.opt(key));
      }
    }
  }



  /**
   * Get the value from a JSONObject for the keyPath specified in dot-notation
   * Example: This utility method can be used to read deeply nested data without parsing the keys serially
   * "foo.bar.boo"
   *
   * @param json JSONObject from which to retrieve the value from
   * @param keyPath key path where the value exists in the JSONObject
   * @return the object located in the JSONObject at the keyPath, or null if not found
   */
  @Nullable
  public static Object valueForKeyPath(@NonNull final JSONObject json, @NonNull final String keyPath) {
    String[] keyPathArray = keyPath.split("\\.");
    return valueForKeyPath(json, Arrays.asList(keyPathArray), 0);
  }

  @Nullable
  private static Object valueForKeyPath(@NonNull final JSONObject json, @NonNull final List<String> keys, final int index) {
    if (index < 0 || index > keys.size() - 1){
      Logger.e(LOG_TAG, "No value found at the index = " + index + " in the keys = " + Arrays.toString(keys.toArray()));
      return null;
    }

    if (index == keys.size() - 1 ){
      return json.opt(keys.get(index));
    }
    else {
      if (json.has(keys.get(index))){
        Object val = json.opt(keys.get(index));
        if (null != val) {
          // Same traversal rules as JSONReader: arrays follow only their first element.
          if (val instanceof JSONArray){
            val = ((JSONArray) val).opt(0);
          }
          if (val instanceof JSONObject) {
            return valueForKeyPath((JSONObject) val, keys, index + 1);
          }
        }
      }
    }

    return null;
  }

}
