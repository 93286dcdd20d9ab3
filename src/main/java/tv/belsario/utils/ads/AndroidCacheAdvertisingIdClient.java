/*
 * Keeps the advertising values in volatile fields so the getters return at once, and refreshes
 * them through AppSessionModel on a background thread each time the app comes to the foreground.
 * getInstance must run before listenForAppStateChanges, because the listener that gets registered
 * is the static instance field.
 */
package tv.belsario.utils.ads;

import androidx.annotation.NonNull;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

public class AndroidCacheAdvertisingIdClient implements AdvertisingIdClientInterface, AppStateListener {
    private static final String LOG_TAG = "MobileCacheAdvertisingIdClient";

    /**
     * Both fields start as "UNKNOWN" and are written only by the background task; volatile makes
     * the new values visible to threads that call the getters.
     */
    private volatile String limitAdTracking = "UNKNOWN";
    private volatile String idfa = "UNKNOWN";

    private static AndroidCacheAdvertisingIdClient androidCacheAdvertisingIdClient;

    public static AndroidCacheAdvertisingIdClient getInstance() {
        if (null == androidCacheAdvertisingIdClient) {
            androidCacheAdvertisingIdClient = new AndroidCacheAdvertisingIdClient();
        }
        return androidCacheAdvertisingIdClient;
    }

    public void listenForAppStateChanges() {
        AppStateMonitor appStateMonitor = AppStateMonitor.getInstance();
        appStateMonitor.addListener(androidCacheAdvertisingIdClient);
    }

    public void fetchAndCacheAdId() {
        // Mostly get called when the app is in foreground
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {

                String deviceType = AdvertisingIdClientFactory.ANDROID;
                // limitAdTracking is replaced on every run, but idfa changes only when
                // limitAdTracking is not the "UNKNOWN" constant, so in that case the previous idfa
                // is kept.
                limitAdTracking = AppSessionModel.getInstance().getLimitAdTracking(deviceType);
                if (limitAdTracking != "UNKNOWN") {
                    idfa = AppSessionModel.getInstance().getDeviceIDFAWithUpperCase(deviceType);
                    Logger.v(LOG_TAG, "Updated idfa: " + idfa);
                }
            }
        });
    }

    @Override
    public void onForeground() {
        Logger.v(LOG_TAG, "App is in foreground!");
        // Each foreground transition queues a new refresh, and its results arrive later, so a
        // getter called right after may still return the older values.
        fetchAndCacheAdId();
    }

    @Override
    public void onBackground() {
        Logger.v(LOG_TAG, "App is in background!");
    }

    @Override
    @NonNull
    public String getLimitAdTracking() {
        return limitAdTracking;
    }

    @Override
    @NonNull
    public String getDeviceIDFA() {
        return idfa;
    }
}
