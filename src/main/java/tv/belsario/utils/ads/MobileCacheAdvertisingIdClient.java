package tv.belsario.utils.ads;

import androidx.annotation.NonNull;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

/**
 * Singleton class that is responsible for caching the AdId/LAT in the background.
 */
public class MobileCacheAdvertisingIdClient implements AdvertisingIdClientInterface, AppStateListener {

    private static final String LOG_TAG = MobileCacheAdvertisingIdClient.class.getSimpleName();
    /**
     * Lazily created without synchronization, so concurrent first calls from different threads can
     * build two instances.
     */
    private static MobileCacheAdvertisingIdClient mobileCacheAdvertisingIdClient;

    private volatile String limitAdTracking = "UNKNOWN";
    private volatile String idfa = "UNKNOWN";

    public static MobileCacheAdvertisingIdClient getInstance() {
        if(null == mobileCacheAdvertisingIdClient) {
            mobileCacheAdvertisingIdClient = new MobileCacheAdvertisingIdClient();
        }
        return mobileCacheAdvertisingIdClient;
    }

    /**
     * Registers for appstate listener callbacks
     */
    public void listenForAppStateChanges() {
        AppStateMonitor appStateMonitor = AppStateMonitor.getInstance();
        // Registers the static field, not this, so it depends on getInstance having run first.
        appStateMonitor.addListener(mobileCacheAdvertisingIdClient);
    }

    /**
     * Update the advertising id's cache in the background
     */
    public void fetchAndCacheAdId() {


        // The fields are written from a background thread and read elsewhere, so they are volatile.
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                String deviceType = AdvertisingIdClientFactory.ANDROID;
                // update LAT cache
                limitAdTracking = AppSessionModel.getInstance().getLimitAdTracking(deviceType);
                // If limit ad tracking does not know, then the other identifiers are not known (probably)
                if(limitAdTracking != "UNKNOWN") {
                    // When the LAT value is still "UNKNOWN", the idfa keeps its previous cached
                    // value.
                    idfa = AppSessionModel.getInstance().getDeviceIDFAWithUpperCase(deviceType);
                    Logger.v(LOG_TAG, "Updated idfa: " + idfa);
                }
            }
        });
    }

    /**
     * On the app coming into the foreground
     */
    @Override
    public void onForeground() {
        Logger.v(LOG_TAG, "App is in foreground!");
        // Each foreground event starts a new fetch, so the cache is refreshed every time the app
        // returns.
        fetchAndCacheAdId();
    }

    /**
     * On the app going into the background
     */
    @Override
    public void onBackground() {
        Logger.v(LOG_TAG, "App is in background!");
    }

    @NonNull
    @Override
    public String getLimitAdTracking() {

        // doesn't need to be refreshed with app foreground because that occur through the AppState listener methods
        return this.limitAdTracking;
    }

    @NonNull
    @Override
    public String getDeviceIDFA() {
        // doesn't need to be refreshed with app foreground because that occur through the AppState listener methods

        return this.idfa;
    }
}
