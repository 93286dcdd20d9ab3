/*
 * Key names read by ActionRules, and dotted key paths in the form JSONReader.valueForKeyPath
 * splits at each dot.
 */
package tv.belsario.utils;

public class JSONConstants {

    public static final String ACTION_MATCHER = "actionMatcher";
    public static final String ACTION_PARAMS = "actionParams";
    public static final String EVENT = "event";
    public static final String TIME_GAP_IN_SECS = "timeGapInSecs";
    public static final String DEDUP_CONFIG_PATH = "metricsParams.dedup.actionRules";
    public static final String FILTER_CONFIG_PATH = "metricsParams.filter.actionRules";
}
