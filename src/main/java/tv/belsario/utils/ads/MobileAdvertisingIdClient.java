package tv.belsario.utils.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import tv.belsario.utils.Logger;

public class MobileAdvertisingIdClient implements AdvertisingIdClientInterface {

    private static final String LOG_TAG = "MobileAdvertisingIdClient";
    private final Context context;

    /**
     * Only the application context is retained, so the client may outlive the caller's Activity.
     */
    MobileAdvertisingIdClient(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * This implementation should only be used when interaction with the api does not need to be on the
     * main thread.
     *
     * @return "true" if user opted out of tracking. "false" if the user has not opted out of
     * tracking.
     */
    @NonNull
    @Override
    public String getLimitAdTracking() {
        String limitAdTracking = "UNKNOWN";
        try {
            // getAdvertisingIdInfo blocks and must not run on the main thread; any failure leaves
            // the result as "UNKNOWN".
            boolean isLimitAdTrackingEnabled = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
            limitAdTracking = String.valueOf(isLimitAdTrackingEnabled);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }
        Logger.v(LOG_TAG, "Limit Ad tracking = " + limitAdTracking);
        return limitAdTracking;
    }

    @NonNull
    @Override
    public String getDeviceIDFA() {

        String idfa = "UNKNOWN";

        try {
            // Each call does its own service lookup; if getId returns null, null is returned
            // despite the annotation.
            idfa = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error getting IDFA " + e.getMessage());
        }
        Logger.v(LOG_TAG, "IDFA = " + idfa);
        return idfa;
    }
}
