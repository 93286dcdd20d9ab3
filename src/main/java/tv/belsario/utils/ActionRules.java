/*
 * Decides whether a set of key-value pairs satisfies rules held in a JSON config, and exposes the
 * config's action parameters. matches lowers the case of the input keys, then tries each matcher
 * object under the actionMatcher key in turn. checkMatcher requires every pair in one matcher to
 * match, and checkRegex does the case-insensitive regex test. A rule therefore matches when any
 * one matcher has all of its patterns found in the input.
 */
package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionRules {

    // ------------------------------------------------------------------------
    // Private data
    // ------------------------------------------------------------------------
    @NonNull
    private final JSONObject actionRulesConfig;

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------
    public ActionRules(@NonNull JSONObject actionRulesConfig) {
        this.actionRulesConfig = actionRulesConfig;
    }

    /**
     * Returns false for an empty config, a missing matcher, or a matcher that is neither an array
     * nor an object. Pattern.compile throws PatternSyntaxException out of this method when a
     * matcher value is not a valid regex.
     */
    public boolean matches(@NonNull JSONObject keyValues) throws JSONException {
        if (actionRulesConfig.length() == 0) {
            return false;
        }
        Object matcherObject = actionRulesConfig.opt(JSONConstants.ACTION_MATCHER);
        if (matcherObject == null) {
            return false;
        }

        // matcher could be either a JSONArray or JSONObject
        JSONArray matchers;
        if (matcherObject instanceof JSONArray) {
            matchers = (JSONArray)matcherObject;
        } else if (matcherObject instanceof JSONObject) {
            // Wrapping a single matcher object in an array lets one loop handle both config
            // shapes.
            matchers = new JSONArray();
            matchers.put(matcherObject);
        } else {
            return false;
        }

        // Keys are lowered so they compare case-insensitively with matcher keys, which
        // checkMatcher also lowers. If two input keys differ only in case, the one iterated last
        // wins.
        JSONObject inputKeyValues = new JSONObject();
        Iterator<String> iterator = keyValues.keys();
        //Convert keys in map to lower case
        while(iterator.hasNext()){
            String key = iterator.next();
            String lowerCaseKey = key.toLowerCase();
            inputKeyValues.put(lowerCaseKey, keyValues.opt(key));
        }

        int length = matchers.length();
        for (int i = 0; i < length; ++i) {
            Object matcher = matchers.get(i);
            // Array entries that are not objects are skipped rather than failing the whole rule.
            if (matcher instanceof JSONObject) {
                boolean doesMatch = checkMatcher((JSONObject) matcher, inputKeyValues);
                if (doesMatch) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
        checkMatcher
          This function will return true only when all key-value pairs in matcher
          have a match in inputKeyValues.   If the matcher has no key-value pairs,
          returns false.
     */
    private boolean checkMatcher(@NonNull JSONObject matcher, @NonNull JSONObject inputKeyValues) {
        // Starts false so an empty matcher yields false, and becomes true only after a pair
        // passes. A non-string pattern, an absent or non-string input value, or a failed pattern
        // ends the check at once. Example: {"Event":"^play"} against the input
        // {"event":"Playback"} matches, since keys are lowered and the regex ignores case.
        boolean overallMatch = false;
        for (Iterator<String> keys = matcher.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object matchObject = matcher.opt(key);
            if (!(matchObject instanceof String)) {
                return false;
            }
            // matcher is a key-value containing java regex params
            String matchValue = (String) matchObject;
            String matchKey = key.toLowerCase();
            Object inputObject = inputKeyValues.opt(matchKey);
            if (!(inputObject instanceof String)) {
                return false;
            }
            // inputValue is a key-value containing real data
            String inputValue = (String) inputObject;
            // check if inputValue matches the regex pattern in the matchValue
            boolean doesMatch = checkRegex(matchValue, inputValue);
            if (!doesMatch) {
                return false;
            }
            overallMatch = true;
        }
        return overallMatch;
    }

    private boolean checkRegex(@NonNull String regexValue, @NonNull String value) {
        // The pattern is compiled on each call. find succeeds on a match anywhere in the value, so
        // the pattern "play" matches "autoplay"; anchors are needed to require a full match.
        Pattern pattern = Pattern.compile(regexValue, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    /**
     * Returns the actionParams object, or null when the config is empty or that entry is missing
     * or not an object.
     */
    public JSONObject getActionParams() {
        if (actionRulesConfig.length() == 0) {
            return null;
        }
        Object actionParamsValue = actionRulesConfig.opt(JSONConstants.ACTION_PARAMS);
        if (actionParamsValue instanceof JSONObject) {
            return (JSONObject)actionParamsValue;
        } else {
            return null;
        }
    }

}
