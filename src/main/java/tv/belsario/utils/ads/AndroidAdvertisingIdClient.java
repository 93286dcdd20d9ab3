/*
 * Reads the limit-ad-tracking flag and the advertising ID from Google Play services'
 * AdvertisingIdClient on every call, with nothing cached. Any failure is logged and reduced to the
 * string "UNKNOWN", so callers get a placeholder instead of an exception.
 */
package tv.belsario.utils.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import tv.belsario.utils.Logger;

public class AndroidAdvertisingIdClient implements AdvertisingIdClientInterface {
    private static final String LOG_TAG = "MobileAdvertisingIdClient";

    private final Context context;

    /**
     * Keeps the application context rather than the one passed in, so the client does not hold on
     * to a shorter-lived context such as an activity.
     */
    AndroidAdvertisingIdClient(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    @NonNull
    public String getLimitAdTracking() {
        // Stays "UNKNOWN" if the lookup throws; otherwise String.valueOf turns the flag into
        // "true" or "false".
        String limitAdTracking = "UNKNOWN";
        try {
            // This is a blocking Play services call that throws when made on the main thread, and
            // the catch below turns that into "UNKNOWN".
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            boolean isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
            limitAdTracking = String.valueOf(isLimitAdTracking);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }
        Logger.v(LOG_TAG, "Limit Ad tracking = " + limitAdTracking);
        return limitAdTracking;
    }

    @Override
    @NonNull
    public String getDeviceIDFA() {
        String idfa = "UNKNOWN";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            idfa = adInfo.getId();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error getting IDFA " + e.getMessage());
        }
        Logger.v(LOG_TAG, "IDFA = " + idfa);
        return idfa;
    }
}
