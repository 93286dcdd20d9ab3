/*
 * Checks JSONReader's typed getters, which follow a dotted key path through nested objects and
 * return the caller's default when a key is missing, the value has another type, a step is not an
 * object, or the root is null. valueForKeyPath is tested on its own for paths that pass through
 * arrays and for JSON null. All three tests read the same CONFIG document.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONReaderTest {

    /**
     * player holds one value of each type. rules is an array of objects, empty is an empty array
     * and flat is a plain string, so paths can step into arrays and into non-objects.
     */
    private static final String CONFIG = "{\"player\":{\"volume\":7,\"muted\":true,\"name\":\"tv\","
            + "\"channels\":[1,2],\"ratio\":1.5},"
            + "\"rules\":[{\"id\":\"first\"},{\"id\":\"second\"}],\"empty\":[],\"flat\":\"x\"}";

    @Test
    public void readsTypedValuesByDottedKeyPath() throws Exception {
        JSONObject json = new JSONObject(CONFIG);

        assertEquals(7, JSONReader.getInteger(json, "player.volume", -1));
        assertEquals(true, JSONReader.getBoolean(json, "player.muted", false));
        assertEquals("tv", JSONReader.getString(json, "player.name", "none"));
        assertEquals("[1,2]", JSONReader.getJSONArray(json, "player.channels", null).toString());
    }

    @Test
    public void wrongTypesMissingKeysAndNullArgumentsGiveTheDefault() throws Exception {
        JSONObject json = new JSONObject(CONFIG);
        JSONArray fallback = new JSONArray();

        // ratio is 1.5, and the integer getter returns the default instead of truncating it to 1.
        assertEquals(-1, JSONReader.getInteger(json, "player.ratio", -1));
        assertEquals(false, JSONReader.getBoolean(json, "player.volume", false));
        assertEquals("none", JSONReader.getString(json, "player.volume", "none"));
        // The default comes back as the same instance, not as a copy.
        assertSame(fallback, JSONReader.getJSONArray(json, "player.name", fallback));
        assertEquals(-1, JSONReader.getInteger(json, "player.missing", -1));
        assertEquals(-1, JSONReader.getInteger(json, "nothing.volume", -1));
        assertEquals("none", JSONReader.getString(json, "flat.deeper", "none"));
        assertEquals(-1, JSONReader.getInteger(null, "player.volume", -1));
    }

    @Test
    public void arraysOnTheKeyPathFollowTheirFirstElement() throws Exception {
        JSONObject json = new JSONObject(CONFIG);

        // rules is an array, so the path continues in its first element: "first", not "second".
        assertEquals("first", JSONReader.valueForKeyPath(json, "rules.id"));
        // An empty array has no first element, so the lookup gives null.
        assertNull(JSONReader.valueForKeyPath(json, "empty.id"));
        // An explicit JSON null comes back as JSONObject.NULL, which is different from the plain
        // null returned for a missing path.
        assertEquals(JSONObject.NULL, JSONReader.valueForKeyPath(new JSONObject("{\"a\":null}"), "a"));
    }
}
