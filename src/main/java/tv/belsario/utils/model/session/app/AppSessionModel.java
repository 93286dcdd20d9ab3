/*
 * Keeps one shared AppSessionModel with a JSON object of custom session properties, which callers
 * can replace outright or merge into. It also passes advertising-ID and limit-ad-tracking lookups
 * to a client the factory picks for the app context and a given identifier. The property setters
 * are synchronized on the instance, while the advertising lookups keep no state here.
 */
package tv.belsario.utils.model.session.app;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;
import tv.belsario.utils.UtilsManager;
import tv.belsario.utils.ads.AdvertisingIdClientFactory;
import tv.belsario.utils.ads.AdvertisingIdClientInterface;

public class AppSessionModel {
    private static final String LOG_TAG = AppSessionModel.class.getSimpleName();

    /**
     * Creates the instance lazily on the first call and returns that same one afterwards.
     */
    public static AppSessionModel getInstance() {
        if (null == sInstance) {
            sInstance = new AppSessionModel();
            Logger.d(LOG_TAG, "New instance of Remote Control created");
        }

        return sInstance;
    }

    private static AppSessionModel sInstance;

    @NonNull
    private JSONObject customProperties;

    /**
     * Stores the caller's object itself, so later changes the caller makes to it show up here.
     */
    synchronized public void setCustomAttributes(@NonNull JSONObject customAttributes) {
        customProperties = customAttributes;
    }

    /**
     * Copies the old keys and then the new ones into a fresh object, so new values win on
     * duplicates: {a:1,b:2} plus {b:3} gives {a:1,b:3}. A key whose copy throws is logged and
     * skipped.
     */
    synchronized public void addCustomAttributes(@NonNull JSONObject customAttributes) {
        JSONObject properties = new JSONObject();

        if (null != customProperties) {
            Iterator<String> keys = customProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    properties.put(key, customProperties.get(key));
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error appending property: key = " + key);
                }
            }
        }

        Iterator<String> keys = customAttributes.keys();
        while(keys.hasNext() ){
            String key = keys.next();
            try {
                properties.put(key, customAttributes.get(key));
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error appending property: key = " + key);
            }
        }

        // Swapping in the new object leaves any object returned earlier by getCustomProperties
        // unchanged.
        customProperties = properties;
    }

    @NonNull
    public JSONObject getCustomProperties() {
        return customProperties;
    }

    /**
     * returns if LAT is on or off on the device
     */
    public String getLimitAdTracking(String identifier) {
        // The client is requested from the factory on every call rather than kept.
        AdvertisingIdClientInterface advertisingIdClient = AdvertisingIdClientFactory.getAdvertisingIdClient(UtilsManager.getContext(), identifier);
        return advertisingIdClient.getLimitAdTracking();
    }

    /**
     * returns device advertising ID
     */
    public String getDeviceIDFA(String identifier) {
        AdvertisingIdClientInterface advertisingIdClient = AdvertisingIdClientFactory.getAdvertisingIdClient(UtilsManager.getContext(), identifier);
        return advertisingIdClient.getDeviceIDFA();
    }

    /**
     * returns device advertising ID in all caps
     */
    public String getDeviceIDFAWithUpperCase(String identifier) {
        return getDeviceIDFA(identifier).toUpperCase();
    }

}
