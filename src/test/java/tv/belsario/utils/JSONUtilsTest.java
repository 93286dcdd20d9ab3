/*
 * Checks the JSONUtils helpers that reshape JSON objects: renaming keys with a prefix, converting
 * to and from a string map, merging two objects, building an array from a list, flattening nested
 * objects into dotted keys, and reading by key path. The first test covers ordinary inputs. The
 * second covers null, invalid and failing inputs and expects each to return an empty or null
 * result instead of throwing.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    @Test
    public void prefixesSerializesMergesAndFlattens() throws Exception {
        // Each key becomes prefix, separator and key, all upper-cased, so "id" with "app" and "_"
        // becomes "APP_ID".
        JSONObject prefixed = JSONUtils.prefixAttributeKeysWith("app", "_", new JSONObject("{\"id\":1,\"Name\":\"x\"}"));
        assertEquals(1, prefixed.get("APP_ID"));
        assertEquals("x", prefixed.get("APP_NAME"));

        HashMap<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("b", "two");
        JSONObject serialized = JSONUtils.serialize(map);
        assertEquals("two", serialized.get("b"));
        // Round trip: the serialized object, read back from its text, gives a map equal to the
        // original.
        assertEquals(map, JSONUtils.deserialize(serialized.toString()));

        JSONObject a = new JSONObject("{\"a\":1,\"b\":2}");
        JSONObject merged = JSONUtils.merge(a, new JSONObject("{\"b\":3,\"c\":4}"));
        // On a shared key the second object's value wins, so b becomes 3. The next line shows that
        // the first input is left unchanged.
        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
        assertEquals("{\"a\":1,\"b\":2}", a.toString());

        ArrayList<Long> longs = new ArrayList<>(List.of(5L, 6L));
        assertEquals("[5,6]", JSONUtils.toJSONArray(longs).toString());

        JSONObject flat = new JSONObject();
        // A null starting prefix leaves top-level keys bare, and nested keys are joined with dots.
        // The array under "6" is kept as one value, so there are three keys in all.
        JSONUtils.flatten(null, new JSONObject("{\"1\":2,\"2\":{\"3\":4,\"5\":{\"6\":[7]}}}"), flat);
        assertEquals(2, flat.get("1"));
        assertEquals(4, flat.get("2.3"));
        assertEquals("[7]", flat.get("2.5.6").toString());
        assertEquals(3, flat.length());

        // An array on the path is followed through its first element, giving 4.
        assertEquals(4, JSONUtils.valueForKeyPath(new JSONObject("{\"x\":[{\"y\":4}]}"), "x.y"));
    }

    @Test
    public void edgeCasesOfPrefixDeserializeAndKeyPath() throws Exception {
        JSONObject nullPrefix = JSONUtils.prefixAttributeKeysWith(null, "_", new JSONObject("{\"id\":1}"));
        // A null prefix is written as the text "NULL", giving "NULL_ID".
        assertEquals(1, nullPrefix.get("NULL_ID"));
        // A null source gives an empty object, not null.
        assertEquals(0, JSONUtils.prefixAttributeKeysWith("p", "_", null).length());

        // Non-string values come back as text; invalid JSON gives an empty map.
        HashMap<String, String> values = JSONUtils.deserialize("{\"n\":5,\"b\":true}");
        assertEquals("5", values.get("n"));
        assertEquals("true", values.get("b"));
        assertTrue(JSONUtils.deserialize("not json").isEmpty());

        JSONObject json = new JSONObject("{\"a\":{\"b\":1},\"s\":\"x\"}");
        // Stepping into a string, a missing first key and a missing last key all give null.
        assertNull(JSONUtils.valueForKeyPath(json, "s.b"));
        assertNull(JSONUtils.valueForKeyPath(json, "missing.b"));
        assertNull(JSONUtils.valueForKeyPath(json, "a.c"));

        // Merging with b missing its value keeps a as it is.
        JSONObject a = new JSONObject("{\"a\":1}");
        // The anonymous object lists the key k but throws from get, so reading its value fails.
        // assertSame expects merge to hand back a itself rather than a copy.
        assertSame(a, JSONUtils.merge(a, new JSONObject() {
            @Override
            public Object get(String name) throws org.json.JSONException {
                throw new org.json.JSONException("no " + name);
            }
        }.put("k", 1)));
    }
}
