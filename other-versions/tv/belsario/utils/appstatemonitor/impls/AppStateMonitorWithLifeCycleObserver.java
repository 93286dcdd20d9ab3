/*
 * Tracks whether the whole app is in the foreground or background and passes each change on to
 * registered listeners. init subscribes the monitor to the process-wide lifecycle from
 * ProcessLifecycleOwner and hands the Application to an ActivityLifeCycleObserver, which
 * getVisibleActivity later asks for the resumed activity. Process ON_RESUME and ON_PAUSE events
 * update appState and foregroundedTime before listeners are called, so a listener that reads the
 * state back sees the new value. Until init runs, no process event arrives, so appState stays
 * UNKNOWN.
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

/**
 * AppStateMonitor - keeps track of App state.  Add listener to be notified of
 * app state
 *
 * Leverages ProcessLifecycleOwner (from androidx) to monitor foreground/background state
 */
public class AppStateMonitorWithLifeCycleObserver extends BaseAppStateMonitor implements LifecycleObserver {

    private static final String LOG_TAG = AppStateMonitorWithLifeCycleObserver.class.getSimpleName();

    /**
     * Copy-on-write list: each notification loop walks a snapshot, so a listener may add or remove
     * listeners inside its callback without disturbing the loop in progress.
     */
    @VisibleForTesting
    public final CopyOnWriteArrayList<AppStateListener> mAppStateListeners;

    @VisibleForTesting
    public ActivityLifeCycleObserver activityLifeCycleObserver;

    // ===============================================
    // Lifecycle
    // ===============================================

    public AppStateMonitorWithLifeCycleObserver() {
        mAppStateListeners = new CopyOnWriteArrayList<>();
        activityLifeCycleObserver = new ActivityLifeCycleObserver();
        // -1 marks not in the foreground; timeSinceAppForegrounded and appForegroundedTime return
        // it unchanged until the first ON_RESUME.
        foregroundedTime = -1;
    }

    @VisibleForTesting
    public void setActivityLifecycleObserver(ActivityLifeCycleObserver activityLifecycleObserver) {
        this.activityLifeCycleObserver = activityLifecycleObserver;
    }

    /**
     * ProcessLifecycleOwner dispatches ON_RESUME when the first activity resumes and delays
     * ON_PAUSE after the last one pauses, so moving between activities does not produce a
     * background event here.
     */
    @Override
    public void init(Application application) {
        // listen to foreground/background events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // listen to activity lifecycle events e.g:- create/pause/resume/destroy etc
        activityLifeCycleObserver.registerLifeCycleCallbacks(application);
    }

    // ===============================================
    // Handle Lifecycle Events and notify listeners
    // ===============================================

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onAppForegrounded() {
        Logger.i(LOG_TAG, "Notifying app is in FOREGROUND");
        // Stamped before appState changes, so a listener that reads timeSinceAppForegrounded
        // during onForeground gets a value near 0 instead of -1.
        foregroundedTime = System.currentTimeMillis();
        appState = AppState.FOREGROUND;

        for (AppStateListener listener : mAppStateListeners) {
            listener.onForeground();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onAppBackgrounded() {
        Logger.i(LOG_TAG, "Notifying app is in BACKGROUND");
        foregroundedTime = -1;
        appState = AppState.BACKGROUND;

        for (AppStateListener listener : mAppStateListeners) {
            listener.onBackground();
        }
    }

    // ===============================================
    // Add/Remove listeners
    // ===============================================

    @Override
    public void addListener(AppStateListener stateListener) {
        mAppStateListeners.add(stateListener);
        // Notify immediately of app state
        if (appState == AppState.FOREGROUND) {
            stateListener.onForeground();
        } else if (appState == AppState.BACKGROUND) {
            stateListener.onBackground();
        }
    }

    @Override
    public void removeListener(AppStateListener stateListener) {
        mAppStateListeners.remove(stateListener);
    }

    // ===============================================
    // Track and return foregrounded Activity
    // ===============================================

    @Override
    @Nullable
    public synchronized Activity getVisibleActivity() {
        // Delegates to whatever ActivityLifeCycleObserver is current, which
        // setActivityLifecycleObserver can replace in tests.
        return activityLifeCycleObserver.getVisibleActivity();
    }


    // ===============================================
    // App foreground related
    // ===============================================

    private AppState appState = AppState.UNKNOWN;
    private long foregroundedTime;

    @Override
    public AppState getAppState() {
        return this.appState;
    }

    @Override
    public boolean isAppInForeground() {
        return (this.appState == AppState.FOREGROUND);
    }

    @Override
    public boolean isAppLaunching() {
        // True from construction until the first process event, whichever of ON_RESUME or ON_PAUSE
        // comes first.
        return (this.appState == AppState.UNKNOWN);
    }

    @Override
    public long timeSinceAppForegrounded() {
        // Returns -1 while in the background or before the first foreground; otherwise elapsed
        // milliseconds, e.g. foregrounded at 10000 and now 13500 gives 3500.
        if (foregroundedTime <= 0) return foregroundedTime;
        else return System.currentTimeMillis() - foregroundedTime;
    }

    @Override
    public long appForegroundedTime() {
        return foregroundedTime;
    }
}
