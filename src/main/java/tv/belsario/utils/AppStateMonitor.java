/*
 * Works out whether the app is in the foreground by counting activity start and stop callbacks,
 * and tells registered listeners about each transition. One shared instance comes from getInstance
 * and must be registered for activity lifecycle callbacks before its counts mean anything. A
 * foreground event fires when the count reaches one, and a background event when it falls to zero,
 * unless the stop came from a configuration change. It also keeps a weak reference to the activity
 * between resume and pause, for callers that need a UI context.
 */
package tv.belsario.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AppStateMonitor class aids in determining when the host app is in foreground or background
 * by keeping track of currently started activities. To be able to use AppStateMonitor, host
 * app must register instance of AppStateMonitor using registerActivityLifecycleCallbacks method
 * of Application
 */
public class AppStateMonitor implements  Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = AppStateMonitor.class.getSimpleName();

    /**
     * Singleton control
     */
    private static AppStateMonitor appStateMonitor;

    public static AppStateMonitor getInstance()
    {
        // Created lazily on first request; later calls return the same object until setInstance
        // replaces it.
        if (null == appStateMonitor)
        {
            appStateMonitor = new AppStateMonitor();
        }

        return appStateMonitor;
    }

    @VisibleForTesting
    public static void setInstance(AppStateMonitor sInstance) {
        // Later getInstance calls return the given object; passing null makes the next call build
        // a fresh one.
        AppStateMonitor.appStateMonitor = sInstance;
    }

    /**
     * AppStateMonitor data/constructor
     */
    private final AtomicInteger startedActivityCount;
    private boolean isAppLaunching;
    /**
     * Written only on stop and read on the next start, so a stop and start caused by recreation
     * suppresses both notifications.
     */
    private boolean isActivityChangingConfigurations;

    private final CopyOnWriteArrayList<AppStateListener> mAppStateListeners;
    @Nullable private WeakReference<Activity> visibleActivityWeakRef;

    private AppStateMonitor()
    {
        startedActivityCount = new AtomicInteger(0);
        // True until the first foreground event; nothing sets it back to true.
        isAppLaunching = true;
        isActivityChangingConfigurations = false;
        mAppStateListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * ActivityLifecycleCallbacks implementation
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount.getAndIncrement();
        // Example: the first start takes the count from 0 to 1 and fires foreground; a second
        // activity takes it to 2 and fires nothing.
        if (startedActivityCount.get() == 1 && !isActivityChangingConfigurations) {
            Logger.v(LOG_TAG, "App is in foreground!");
            isAppLaunching = false;
            notifyForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setVisibleActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setVisibleActivity(null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount.getAndDecrement();
        // Rotation trace: the stopping activity reports true, so the count drops from 1 to 0
        // without a background event; the recreated activity's start then moves it back to 1 while
        // the flag is still true, which also skips foreground.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        if(startedActivityCount.get() == 0 && !isActivityChangingConfigurations) {
            Logger.v(LOG_TAG, "App is in background!");
            notifyBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Keeps current active activity in weak reference
     *
     * Must be used only for context needed for UI (e.g. Dialog, AlertDialog)
     *
     * Caution: DO NOT use for other usecases due to potential memory leak.
     */
    private synchronized void setVisibleActivity(@Nullable Activity activity) {

        // The old reference is dropped before a new one is stored, so a null argument, as from
        // onActivityPaused, leaves no visible activity.
        if (null != visibleActivityWeakRef) {
            visibleActivityWeakRef.clear();
            visibleActivityWeakRef = null;
        }

        if (null != activity) {
            visibleActivityWeakRef = new WeakReference<Activity>(activity);
        }
    }

    @Nullable
    public synchronized Activity getVisibleActivity() {
        Activity activity = null;

        if (null != visibleActivityWeakRef) {
            // This can still be null if the activity was garbage collected after the reference was
            // taken.
            activity = visibleActivityWeakRef.get();
        }

        return activity;
    }

    public boolean isAppLaunching() {
        return isAppLaunching;
    }

    public boolean isAppInForeground() {
        // This reads only the count, so between a configuration-change stop and the following
        // start it returns false even though no background event was sent.
        if (startedActivityCount.get() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void addListener(AppStateListener listener) {
        // The list allows duplicates, so a listener added twice is notified twice; copy-on-write
        // iteration walks a snapshot, so adding during a notification loop does not disturb it.
        mAppStateListeners.add(listener);

        // as soon as new listener is registered, notify current state
        if (isAppInForeground()) {
            listener.onForeground();
        } else {
            listener.onBackground();
        }
    }

    public void removeListener(AppStateListener listener) {
        // Removes only the first matching entry.
        mAppStateListeners.remove(listener);
    }

    public void notifyForeground(Activity activity) {
        // Listeners run synchronously in registration order; an exception from one ends the loop
        // for the rest.
        for (AppStateListener listener : mAppStateListeners) {
            Logger.v(LOG_TAG, "Notifying: " + listener + "app is in foreground!");
            listener.onForeground();
        }
    }

    public void notifyBackground() {
        for (AppStateListener listener : mAppStateListeners) {
            Logger.v(LOG_TAG, "Notifying: " + listener + "app is in background!");
            listener.onBackground();
        }
    }
}
