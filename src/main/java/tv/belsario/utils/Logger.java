package tv.belsario.utils;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log at the matching level.
 */
public class Logger {

    /**
     * Levels for log(), from the most to the least detailed.
     */
    public enum TYPE {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public static void v(String tag, String msg) {
        // No level filtering happens here; every line is passed to the platform.
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    /**
     * Logs msg at the given level, behind the action's short tag, e.g. "CNCT uri: ws://host".
     */
    public static void log(String tag, ILogAction action, String msg, TYPE type) {
        // A null action throws here.
        String line = action.tag() + " " + msg;
        // A null type throws here, because switching on a null enum fails.
        switch (type) {
            case VERBOSE:
                v(tag, line);
                break;
            case DEBUG:
                d(tag, line);
                break;
            case INFO:
                i(tag, line);
                break;
            case WARNING:
                w(tag, line);
                break;
            case ERROR:
                e(tag, line);
                break;
        }
    }
}
