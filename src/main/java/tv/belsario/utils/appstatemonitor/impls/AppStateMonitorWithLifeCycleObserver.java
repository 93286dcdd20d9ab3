/*
 * Reports whether the app is in the foreground by observing the process-wide lifecycle from
 * ProcessLifecycleOwner, and delegates the question of which activity is visible to an
 * ActivityLifeCycleObserver. init must be called first; it subscribes this object to process
 * events and registers the activity callbacks. Until the first process ON_RESUME arrives, the
 * state stays UNKNOWN and isAppLaunching returns true. ON_RESUME stamps the current time, sets
 * FOREGROUND and calls onForeground on each listener. ON_PAUSE resets the time to -1, sets
 * BACKGROUND and calls onBackground; the other process events only log.
 */
package tv.belsario.utils.appstatemonitor.impls;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/*
Use ProcessLifeCycleOwner to determine when the app goes
into foreground and background.

Uses ActivityLifeCycleObserver to determine the currently visible activity.

In case, the app should be in-sync with ActivityLifeCycleObserver, call
init(application) so that ActivityLifecycleCallbacks are registered
 */
public class AppStateMonitorWithLifeCycleObserver extends BaseAppStateMonitor implements LifecycleObserver {

    private static final String LOG_TAG = AppStateMonitorWithLifeCycleObserver.class.getSimpleName();

    /**
     * Copy-on-write, so notification loops iterate over a snapshot: a listener added or removed
     * during a notification does not disturb the loop in progress and is not reached by that
     * event.
     */
    @VisibleForTesting
    final public CopyOnWriteArrayList<AppStateListener> mAppStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Replaceable through the setter below so that tests can inject their own observer before init
     * is called.
     */
    @VisibleForTesting
    public ActivityLifeCycleObserver activityLifeCycleObserver = new ActivityLifeCycleObserver();

    public AppStateMonitorWithLifeCycleObserver() {
        // -1 marks "not in foreground", matching the value set on ON_PAUSE.
        foregroundedTime = -1;
    }

    @VisibleForTesting
    public void setActivityLifecycleObserver(ActivityLifeCycleObserver activityLifecycleObserver) {
        this.activityLifeCycleObserver = activityLifecycleObserver;
    }

    @Override
    public void init(Application application) {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.activityLifeCycleObserver.registerLifeCycleCallbacks(application);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onAppCreated() {
        Logger.i(LOG_TAG, "Notifying app is in CREATED state");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppStarted() {
        Logger.i(LOG_TAG, "Notifying app is in STARTED state");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onAppForegrounded() {
        Logger.i(LOG_TAG, "Notifying app is in FOREGROUND");
        // Wall-clock milliseconds, read back by timeSinceAppForegrounded and appForegroundedTime.
        foregroundedTime = System.currentTimeMillis();

        appState = AppState.FOREGROUND;
        for (AppStateListener appStateListener : mAppStateListeners) {
            appStateListener.onForeground();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onAppBackgrounded() {
        Logger.i(LOG_TAG, "Notifying app is in BACKGROUND");
        foregroundedTime = -1;

        appState = AppState.BACKGROUND;
        for (AppStateListener appStateListener : mAppStateListeners) {
            appStateListener.onBackground();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppStopped() {
        Logger.i(LOG_TAG, "Notifying app is in STOPPED state");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onAppDestroyed() {
        Logger.i(LOG_TAG, "Notifying app is in DESTROYED state");
    }

    @Override
    public void addListener(AppStateListener appStateListener) {
        // A new listener is told the current state at once, so it does not wait for the next
        // transition; while the state is UNKNOWN it receives no callback until the first resume or
        // pause.
        mAppStateListeners.add(appStateListener);
        if (appState == AppState.FOREGROUND) {
            appStateListener.onForeground();
        } else if (appState == AppState.BACKGROUND) {
            appStateListener.onBackground();
        }
    }

    @Override
    public void removeListener(AppStateListener appStateListener) {
        mAppStateListeners.remove(appStateListener);
    }

    @Nullable
    @Override
    public synchronized Activity getVisibleActivity() {
        // Synchronizes on this monitor, while the delegate also synchronizes on itself for the
        // actual read.
        return activityLifeCycleObserver.getVisibleActivity();
    }

    /**
     * UNKNOWN until the first process resume or pause; after that it only ever alternates between
     * FOREGROUND and BACKGROUND.
     */
    private AppState appState = AppState.UNKNOWN;

    @Override
    public AppState getAppState() {
        return appState;
    }

    @Override
    public boolean isAppInForeground() {
        return appState == AppState.FOREGROUND;
    }

    @Override
    public boolean isAppLaunching() {
        return appState == AppState.UNKNOWN;
    }

    private long foregroundedTime;

    /**
     * Returns number of milliseconds the time has elapsed since app went in foreground,
     * or -1 if the app is not in foreground.
     */
    @SuppressWarnings("unused")
    @Override
    public long timeSinceAppForegrounded() {
        // A value of -1 or less is returned unchanged, meaning not in foreground. For example, if
        // foregroundedTime is 1000 and the clock reads 4000, the result is 3000.
        if (foregroundedTime <= 0) return foregroundedTime;

        return (System.currentTimeMillis() - foregroundedTime);
    }

    @Override
    public long appForegroundedTime() {
        // Returns the raw timestamp in epoch milliseconds, or -1 when the app is not in the
        // foreground.
        return foregroundedTime;
    }

}
