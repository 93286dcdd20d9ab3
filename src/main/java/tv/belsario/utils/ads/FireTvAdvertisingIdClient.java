/*
 * Reads the Fire TV advertising settings from the device's secure system settings through the
 * application context's ContentResolver, and turns each value into a string. Each read that
 * throws, or that yields no value, falls back to "UNKNOWN".
 */
package tv.belsario.utils.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;

import tv.belsario.utils.Logger;

public class FireTvAdvertisingIdClient implements AdvertisingIdClientInterface {

    private static final String LOG_TAG = "FireTvAdvertisingIdClient";

    private Context context;

    /**
     * Only the application context is kept, so this client never holds on to the caller's
     * activity.
     */
    FireTvAdvertisingIdClient(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public String getLimitAdTracking() {
        // read from the device settings
        String limitAdTracking = "UNKNOWN";

        try {
            ContentResolver cr = context.getContentResolver();
            // Any nonzero value counts as limited: 1 gives "true" and 0 gives "false". If the
            // setting is absent, getInt throws and the result stays "UNKNOWN".
            boolean isAdTrackingLimited = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;
            limitAdTracking = String.valueOf(isAdTrackingLimited);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }
        Logger.d(LOG_TAG, "Limit Ad tracking = " + limitAdTracking);
        return limitAdTracking;
    }

    @NonNull
    @Override
    public String getDeviceIDFA() {

        String advertisingID = "UNKNOWN";
        try {
            ContentResolver cr = context.getContentResolver();
            advertisingID = Settings.Secure.getString(cr, "advertising_id");
        } catch (Exception e) {
            Logger.d(LOG_TAG, e.getLocalizedMessage());
        }
        // getString returns null when the setting is absent, so null is mapped back to "UNKNOWN"
        // here.
        advertisingID = (null != advertisingID ? advertisingID : "UNKNOWN");
        Logger.d(LOG_TAG, "Advertising ID = " + advertisingID);
        return advertisingID;
    }

}
