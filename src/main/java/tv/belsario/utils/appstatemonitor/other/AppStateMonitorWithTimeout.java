package tv.belsario.utils.appstatemonitor.other;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;

/**
 * AppStateMonitor - keeps track of App state.  Add listener to be notified of
 * app state
 */
public class AppStateMonitorWithTimeout implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppStateMonitorWithTimeout.class.getSimpleName();

    private static AppStateMonitorWithTimeout appStateMonitorWithTimeout;
    private final CopyOnWriteArrayList<AppStateListener> mAppStateListeners;

    // ===============================================
    // Lifecycle
    // ===============================================

    public static AppStateMonitorWithTimeout getInstance() {
        if (null == appStateMonitorWithTimeout) {
            appStateMonitorWithTimeout = new AppStateMonitorWithTimeout();
        }
        return appStateMonitorWithTimeout;
    }

    @VisibleForTesting
    public static void setInstance(AppStateMonitorWithTimeout sInstance) {
        appStateMonitorWithTimeout = sInstance;
    }

    private AppStateMonitorWithTimeout() {
        mAppStateListeners = new CopyOnWriteArrayList<>();
        // -1 means no activity is resumed, or background is pending; the next non-configuration
        // resume that sees a negative value notifies foreground, unless that is still the state.
        mActivityCounter = -1;
    }

    // ===============================================
    // Activity lifecycle
    // ===============================================

    private boolean mStoppedRunnable = false;
    private int mActivityCounter;
    /**
     * The no-arg Handler binds to the creating thread's Looper, so this must be built on a Looper
     * thread, usually the main one.
     */
    private final Handler mHandler = new Handler();

    // ===============================================
    // Track foreground/background
    // ===============================================

    public enum AppState {
        FOREGROUND,
        BACKGROUND,
        UNKNOWN
    }

    private AppState appState = AppState.UNKNOWN;

    public AppState getAppState() {
        return this.appState;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        logStage(activity, "CREATED");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        logStage(activity, "STARTED");
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        logStage(activity, "RESUMED-BEGIN");

        // If going back to activity due to configuration change, ignore
        if (activity.isChangingConfigurations()) {
            logStage(activity, "RESUMED-END");
            return;
        }

        // Only a resume from the -1 state notifies, so moving between activities (count 0 or 1)
        // stays silent. A resume within the background window (a recreate, a quick return) finds
        // the app still in the foreground, which was already reported.
        if (mActivityCounter < 0) {
            mActivityCounter = 0;
            if (appState != AppState.FOREGROUND) {
                notifyForeground();
            }
        }
        // Track to remember if in first vs second step
        // of normal lifecycle
        mActivityCounter++;

        logStage(activity, "RESUMED-END");
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        logStage(activity, "PAUSED-BEGIN");
        // A configuration-change resume returns early without incrementing, yet its pause still
        // decrements here, so the counter can drop below its matching value.
        mActivityCounter--;
        logStage(activity, "PAUSED-END");
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        logStage(activity, "STOPPED-BEGIN");
        // Switching activities pauses A, resumes B, then stops A. The counter is then 1 and
        // nothing happens; only a stop with nothing resumed starts the background timer.
        if (mActivityCounter <= 0) {
            mActivityCounter = -1;
            // In case we received an onStopped and onResumed very quickly, don't
            // create a new runnable
            if (!mStoppedRunnable){
                mStoppedRunnable = true;
                // Waits 750 ms. If any activity resumes in that window it sets the counter to at
                // least 1 and background is skipped.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check is repeated when the runnable runs because the counter may
                        // have changed since it was posted.
                        if (mActivityCounter < 0) {
                            notifyBackground();
                        }
                        // Cleared after the check so a stop arriving during the delay does not
                        // queue a second runnable.
                        mStoppedRunnable = false;
                    }
                }, 750);
            }
        }

        logStage(activity, "STOPPED-END");
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        logStage(activity, "SAVEINSTANCE");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        logStage(activity, "DESTROYED");
    }

    private void logStage(Activity activity, String state) {
        Logger.d(LOG_TAG, state + " (" + mActivityCounter + ") " + (activity.isChangingConfigurations() ? "YES" : "NO") + " - " + activity.getComponentName());
    }

    // ===============================================
    // Add/Remove listeners
    // ===============================================

    public void addListener(AppStateListener stateListener) {
        // No immediate callback; a new listener learns the state only at the next transition or by
        // calling getAppState.
        mAppStateListeners.add(stateListener);
    }

    public void removeListener(AppStateListener stateListener) {
        mAppStateListeners.remove(stateListener);
    }

    // ===============================================
    // Handle Lifecycle Events and notify listeners
    // ===============================================

    public void notifyForeground() {
        Logger.i(LOG_TAG, "Notifying app is in FOREGROUND");
        appState = AppState.FOREGROUND;
        for (AppStateListener listener : mAppStateListeners) {
            listener.onForeground();
        }
    }

    public void notifyBackground() {
        Logger.i(LOG_TAG, "Notifying app is in BACKGROUND");
        appState = AppState.BACKGROUND;
        for (AppStateListener listener : mAppStateListeners) {
            listener.onBackground();
        }
    }
}
