package tv.belsario.utils.ads;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.utils.Logger;

/**
 * Class that returns correct {@link AdvertisingIdClientInterface} implementation based on the device
 * type
 */
public class AdvertisingIdClientFactory {

    /**
     * Tag is derived from the class name, so it follows a rename of this class.
     */
    private static final String LOG_TAG = AdvertisingIdClientFactory.class.getSimpleName();
    public static final String UNKNOWN   = "unknown";
    public static final String ANDROID  = "android";
    public static final String FIRE_TV  = "firetv";


    /**
     * Only ANDROID and FIRE_TV are accepted by the annotation; UNKNOWN is left out, and any other
     * value falls through to the no-op client.
     */
    @StringDef({ANDROID, FIRE_TV})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {}

    /**
     * Never returns null; every path that cannot resolve a platform yields a client whose getters
     * return "UNKNOWN".
     */
    @NonNull
    public static AdvertisingIdClientInterface getAdvertisingIdClient(@NonNull Context context, @DeviceType String deviceType) {

        if (null == context )
        {
            // cannot determine the advertising id without context
            Logger.w(LOG_TAG, "Cannot get advertising id as context is null");
            return new NoOpAdvertisingIdClient();
        }

        // Matching ignores case, so "Android" or "FIRETV" select the same clients as the
        // constants.
        if (ANDROID.equalsIgnoreCase(deviceType))
        {
            // using the instance based on a mobile cache if on a main thread,
            // do not want the main thread to be blocked by a google API call.
            // If not on the main thread, the mobile advertising ID client will return.
            if ( Looper.myLooper() == Looper.getMainLooper() )
            {
                Logger.v(LOG_TAG, "On MainThread creating MobileCacheAdvertisingIdClient");
                // On the main thread the shared cached instance is returned and context is not
                // used, so its values stay "UNKNOWN" until a background fetch has run.
                return MobileCacheAdvertisingIdClient.getInstance();
            }
            else
            {
                // Off the main thread a fresh client is built each call, and each getter queries
                // the advertising ID service directly.
                return new MobileAdvertisingIdClient(context);
            }
        }
        else if (FIRE_TV.equalsIgnoreCase(deviceType))
        {
            return new FireTvAdvertisingIdClient(context);
        }
        else
        {
            // if unknown, return a client indicating that it is unknown
            return new NoOpAdvertisingIdClient();
        }
    }
}
