/*
 * Works out foreground and background by counting activities between onActivityStarted and
 * onActivityStopped, and tells listeners when that count moves off or back to zero. A single
 * shared instance comes from getInstance, and it only sees events once registered as the
 * Application's activity lifecycle callbacks. Configuration changes are filtered by remembering,
 * at each stop, whether the stopping activity is being recreated, so the stop and start of a
 * rotation stay silent. onActivityResumed and onActivityPaused also keep a weak reference to the
 * resumed activity for getVisibleActivity.
 */
package tv.belsario.utils.appstatemonitor.other;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;

/**
 * AppStateMonitor - keeps track of App state.  Add listener to be notified of
 * app state
 */
public class AppStateMonitorWithCounters implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppStateMonitorWithCounters.class.getSimpleName();

    /**
     * Created lazily by getInstance; if setInstance stores null, the next getInstance builds a
     * fresh monitor.
     */
    private static AppStateMonitorWithCounters appStateMonitorWithCounters;
    private final CopyOnWriteArrayList<AppStateListener> mAppStateListeners;

    // ===============================================
    // Lifecycle
    // ===============================================

    public static AppStateMonitorWithCounters getInstance() {
        if (null == appStateMonitorWithCounters) {
            appStateMonitorWithCounters = new AppStateMonitorWithCounters();
        }
        return appStateMonitorWithCounters;
    }

    @VisibleForTesting
    public static void setInstance(AppStateMonitorWithCounters sInstance) {
        appStateMonitorWithCounters = sInstance;
    }

    private AppStateMonitorWithCounters() {
        mAppStateListeners = new CopyOnWriteArrayList<>();
    }

    // ===============================================
    // Activity lifecycle
    // ===============================================

    private boolean isAppLaunching = true;
    /**
     * Number of activities between start and stop; a value above 0 is what isAppInForeground and
     * addListener treat as foreground.
     */
    private final AtomicInteger startedActivityCount = new AtomicInteger(0);
    /**
     * Result of isChangingConfigurations for the most recently stopped activity, read at the next
     * start to skip the foreground notification for a recreated activity.
     */
    private boolean isActivityChangingConfigurations = false;

    /**
     * Weak, so the monitor does not keep an activity alive; it holds only the resumed activity and
     * is null between a pause and the next resume.
     */
    @Nullable
    private WeakReference<Activity> visibleActivityWeakRef;

    // ===============================================
    // Track foreground/background
    // ===============================================

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logStage(activity, "CREATED");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        logStage(activity, "STARTED-BEGIN");

        startedActivityCount.getAndIncrement();

        //  New activity is starting.  User is interested
        if (startedActivityCount.get() == 1 && !isActivityChangingConfigurations) {
            isAppLaunching = false;
            notifyForeground(activity);
        }

        logStage(activity, "STARTED-END");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        logStage(activity, "RESUMED-BEGIN");

        setVisibleActivity(activity);

        logStage(activity, "RESUMED-END");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logStage(activity, "PAUSED-BEGIN");

        // Assume foreground if we never noticed since we weren't fast enough
        if (startedActivityCount.get() <= 0) {
            startedActivityCount.set(1);
            notifyForeground(activity);
        }

        setVisibleActivity(null);
        logStage(activity, "PAUSED-END");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        logStage(activity, "STOPPED-BEGIN");

        // Recorded before decrementing, so both the check below and the next onActivityStarted see
        // this activity's value.
        isActivityChangingConfigurations = activity.isChangingConfigurations();

        startedActivityCount.getAndDecrement();

        if (startedActivityCount.get() == 0
                && !isActivityChangingConfigurations) {
            notifyBackground();
        }

        logStage(activity, "STOPPED-END");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        logStage(activity, "SAVEINSTANCE");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logStage(activity, "DESTROYED");
    }

    // ===============================================
    // Add/Remove listeners
    // ===============================================

    public void addListener(AppStateListener stateListener) {
        mAppStateListeners.add(stateListener);
        // Notify immediately of app state
        if (isAppInForeground()) {
            stateListener.onForeground();
        } else {
            stateListener.onBackground();
        }
    }

    public void removeListener(AppStateListener stateListener) {
        mAppStateListeners.remove(stateListener);
    }

    // ===============================================
    // Handle Lifecycle Events and notify listeners
    // ===============================================

    public void notifyForeground(Activity activity) {
        Logger.i(LOG_TAG, "Notifying app is in FOREGROUND");
        for (AppStateListener listener : mAppStateListeners) {
            listener.onForeground();
        }
    }

    public void notifyBackground() {
        Logger.i(LOG_TAG, "Notifying app is in BACKGROUND");
        for (AppStateListener listener : mAppStateListeners) {
            listener.onBackground();
        }
    }

    // ===============================================
    // Track foreground activity
    // ===============================================

    private synchronized void setVisibleActivity(@Nullable Activity activity) {
        // Any previous reference is dropped before a new one is stored; a null argument, as passed
        // from onActivityPaused, leaves no visible activity.
        if (null != visibleActivityWeakRef) {
            visibleActivityWeakRef.clear();
            visibleActivityWeakRef = null;
        }

        if (null != activity) {
            visibleActivityWeakRef = new WeakReference<>(activity);
        }
    }

    @Nullable
    public synchronized Activity getVisibleActivity() {
        return null != visibleActivityWeakRef ? visibleActivityWeakRef.get() : null;
    }

    // ===============================================
    // App foreground related
    // ===============================================

    public boolean isAppLaunching() {
        return isAppLaunching;
    }

    public boolean isAppInForeground() {
        return startedActivityCount.get() > 0;
    }

    private void logStage(Activity activity, String state) {
        // Logs the stage, the current count, whether the activity is changing configurations and
        // its class name, e.g. STOPPED-BEGIN (1) YES - HomeActivity.
        Logger.d(LOG_TAG, state + " (" + startedActivityCount.get() + ") " + (activity.isChangingConfigurations() ? "YES" : "NO") + " - " + activity.getLocalClassName());
    }

}
