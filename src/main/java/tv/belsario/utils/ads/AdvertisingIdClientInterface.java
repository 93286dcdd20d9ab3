package tv.belsario.utils.ads;

import androidx.annotation.NonNull;

public interface AdvertisingIdClientInterface {
    /**
     * These interface fields are implicitly static and final; implementations declare their own
     * locals and fields of the same names rather than using these.
     */
    public static String limitAdTracking = "UNKNOWN";
    public static String idfa = "UNKNOWN";

    /**
     * Provides a string representation of a boolean indicating
     * if the user is opted out of tracking.
     *
     * @return "true" if user opted out of tracking. "false" if the user has not opted out of
     * tracking.
     */
    @NonNull
    String getLimitAdTracking();

    /**
     * Provides the device's identifier for advertisers
     *
     * @return the idfa, or "UNKNOWN" if this information cannot be accessed
     */
    @NonNull
    String getDeviceIDFA();
}
