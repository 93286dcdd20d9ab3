/*
 * Builds ActionRules from JSON and checks which inputs its matchers accept and what it gives as
 * params. The asserts show that keys and values are compared regardless of case, that each matcher
 * value is a pattern that only needs to be found inside the input's string, that all keys of one
 * matcher must match, and that any one matcher in an array is enough. Rules that are empty,
 * malformed or typed wrongly match nothing.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

    private static ActionRules rules(String json) throws Exception {
        return new ActionRules(new JSONObject(json));
    }

    @Test
    public void matchesInputAgainstMatchersAndGivesItsParams() throws Exception {
        // Two matchers: an anchored play event on the home screen, or any event containing "stop".
        // The params carry a five-second time gap.
        ActionRules dedup = rules("{\"" + JSONConstants.ACTION_MATCHER + "\":[{\"event\":\"^play$\",\"screen\":\"home\"},"
                + "{\"event\":\"stop\"}],\"" + JSONConstants.ACTION_PARAMS + "\":{\"" + JSONConstants.TIME_GAP_IN_SECS + "\":5}}");

        // "Event" and "PLAY" still match, and "home" is found inside "the home page".
        assertTrue(dedup.matches(new JSONObject("{\"Event\":\"PLAY\",\"SCREEN\":\"the home page\"}")));
        assertTrue(dedup.matches(new JSONObject("{\"event\":\"full stop\"}")));
        // The screen key fails, so the whole first matcher fails even though the event matches.
        assertFalse(dedup.matches(new JSONObject("{\"event\":\"play\",\"screen\":\"settings\"}")));
        // The anchors require the whole value, so "replay" does not match "^play$".
        assertFalse(dedup.matches(new JSONObject("{\"event\":\"replay\",\"screen\":\"home\"}")));
        assertEquals(5, dedup.getActionParams().getInt(JSONConstants.TIME_GAP_IN_SECS));

        // A single matcher object works like an array of one.
        assertTrue(rules("{\"actionMatcher\":{\"event\":\"play\"}}").matches(new JSONObject("{\"event\":\"play\"}")));
    }

    @Test
    public void emptyOrMalformedRulesNeverMatch() throws Exception {
        JSONObject input = new JSONObject("{\"event\":\"play\",\"count\":3}");

        assertFalse(rules("{}").matches(input));
        assertNull(rules("{}").getActionParams());
        assertFalse(rules("{\"actionParams\":{}}").matches(input));
        assertFalse(rules("{\"actionMatcher\":\"play\"}").matches(input));
        assertFalse(rules("{\"actionMatcher\":{}}").matches(input));
        // A non-object element and an empty object, even together, give no match.
        assertFalse(rules("{\"actionMatcher\":[\"play\",{}]}").matches(input));
        assertFalse(rules("{\"actionMatcher\":{\"event\":1}}").matches(input));
        // The string pattern "3" does not match the number 3 in the input.
        assertFalse(rules("{\"actionMatcher\":{\"count\":\"3\"}}").matches(input));
        assertNull(rules("{\"actionMatcher\":{},\"actionParams\":[1]}").getActionParams());
        // The unclosed group "(" surfaces as a PatternSyntaxException that carries the pattern,
        // instead of being read as no match.
        try {
            rules("{\"actionMatcher\":{\"event\":\"(\"}}").matches(input);
            throw new AssertionError("an invalid pattern matched");
        } catch (PatternSyntaxException expected) {
            assertEquals("(", expected.getPattern());
        }
    }
}
