/*
 * Base for app-state monitoring strategies. Subclasses must supply init and listener registration,
 * while each query has an overridable default: null activity, UNKNOWN state, false for both flags
 * and -1 for both times.
 */
package tv.belsario.utils.appstatemonitor.base;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import tv.belsario.utils.appstatemonitor.AppStateListener;

public abstract class BaseAppStateMonitor {

    public abstract void init(Application application);

    public abstract void addListener(AppStateListener listener);

    public abstract void removeListener(AppStateListener listener);

    @Nullable
    public Activity getVisibleActivity() {
        return null;
    }

    public enum AppState {
        FOREGROUND,
        BACKGROUND,
        UNKNOWN
    }

    public AppState getAppState() {
        return AppState.UNKNOWN;
    }

    public boolean isAppInForeground() {
        return false;
    }

    public boolean isAppLaunching() {
        return false;
    }

    /**
     * Strategies that do not track foreground time return -1 here and in appForegroundedTime.
     */
    public long timeSinceAppForegrounded() {
        return -1;
    }

    public long appForegroundedTime(){
        return -1;
    }
}
