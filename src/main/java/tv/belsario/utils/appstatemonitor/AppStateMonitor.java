/*
 * Lazily created singleton that forwards every app-state call to a replaceable strategy, by
 * default AppStateMonitorWithLifeCycleObserver, and logs along the way. Callers always go through
 * getInstance, while tests can swap either the singleton or its strategy. Listener registration
 * and init reach only the strategy that is current at the time of the call.
 */
package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;
import tv.belsario.utils.appstatemonitor.impls.AppStateMonitorWithLifeCycleObserver;

public class AppStateMonitor extends BaseAppStateMonitor {

    private final static String LOG_TAG = AppStateMonitor.class.getSimpleName();

    private static AppStateMonitor appStateMonitor;

    @VisibleForTesting
    public BaseAppStateMonitor currentStrategy = new AppStateMonitorWithLifeCycleObserver();

    public static AppStateMonitor getInstance() {
        if (null == appStateMonitor) {
            appStateMonitor = new AppStateMonitor();
        }
        return appStateMonitor;
    }

    @VisibleForTesting
    public static void setInstance(AppStateMonitor sInstance) {
        // Passing null makes the next getInstance call create a fresh monitor.
        appStateMonitor = sInstance;
    }

    private AppStateMonitor() {
    }

    @VisibleForTesting
    public void setCurrentStrategy(BaseAppStateMonitor currentStrategy)
    {
        // Only the field is replaced: listeners added to and init done on the previous strategy
        // are not carried over to the new one.
        this.currentStrategy = currentStrategy;
    }

    @Override
    public void init(Application application){
        currentStrategy.init(application);
    }

    @Override
    public void addListener(AppStateListener listener) {
        Logger.v(LOG_TAG, "Register " + listener + " for appstate callbacks");
        currentStrategy.addListener(listener);
    }

    @Override
    public void removeListener(AppStateListener listener) {
        Logger.v(LOG_TAG, "Remove " + listener + " from appstate callbacks");
        currentStrategy.removeListener(listener);
    }

    /**
     * This is the only delegating method that is synchronized, and it locks on the monitor itself.
     */
    @Override
    @Nullable
    public synchronized Activity getVisibleActivity() {
        // The log line queries the strategy separately from the return statement, so the logged
        // activity and the returned one can differ if the state changes in between.
        Logger.v(LOG_TAG, "VisibleActivity " + currentStrategy.getVisibleActivity());
        return currentStrategy.getVisibleActivity();
    }

    @Override
    public AppState getAppState() {
        // As with the other logging getters, the strategy is queried twice: once for the log and
        // once for the result.
        Logger.v(LOG_TAG, "AppState " + currentStrategy.getAppState());
        return currentStrategy.getAppState();
    }

    @Override
    public boolean isAppInForeground() {
        Logger.v(LOG_TAG, "isAppInForeground " + currentStrategy.isAppInForeground());
        return currentStrategy.isAppInForeground();
    }

    @Override
    public boolean isAppLaunching() {
        Logger.v(LOG_TAG, "isAppLaunching " + currentStrategy.isAppLaunching() );
        return currentStrategy.isAppLaunching();
    }

    @Override
    public long timeSinceAppForegrounded() {
        // Passed through unchanged, with no logging, so the strategy's value, including its -1
        // default, reaches the caller.
        return currentStrategy.timeSinceAppForegrounded();
    }

    @Override
    public long appForegroundedTime() {
        return currentStrategy.appForegroundedTime();
    }

}
