/*
 * Helpers for showing durations as clock text and for shortening strings.
 */
package tv.belsario.utils;

public class StringUtils {

    /**
     * Only whole seconds count. For example, 3725000 ms gives 3725 s, which is 62 minutes and 5
     * seconds, which is 1 hour and 2 minutes, so "1:02:05". 65000 ms has no hours and gives
     * "1:05", with the minutes unpadded.
     */
    public static String getDisplayTimeText(int timeInMillis)
    {

        // Hour,minute,second
        int timeInSeconds = timeInMillis/1000;

        int minutes = timeInSeconds/60;
        timeInSeconds=timeInSeconds-60*minutes;

        int hours= minutes/60;
        minutes=minutes-60*hours;

        String hoursStr = "";
        String minutesStr = "";
        String timeStr = "";

        if(hours > 0)
        {
            hoursStr = String.valueOf(hours);
            minutesStr =  padZero(minutes);
            timeStr = hoursStr + ":" + minutesStr + ":" + padZero(timeInSeconds);
        }
        else
        {
            minutesStr = String.valueOf(minutes);
            timeStr = minutesStr + ":" + padZero(timeInSeconds);
        }

        return timeStr;
    }

    public static String padZero(int number)
    {
        String displayString;
        if(number <= 9)
            displayString="0"+number;
        else
            displayString=""+number;

        return displayString;
    }

    /**
     * A null string gives an empty string, and a len past the end returns the whole string, so
     * ("abc", 10) gives "abc".
     */
    public static String subString(String s, int len) {
        if (null == s) {
            return "";
        }
        return s.substring(0, Math.min(s.length(), len));
    }
}
