/*
 * Tracks which activity is currently resumed by acting as the Application's activity lifecycle
 * callback: a resume stores the activity in a weak reference, a pause clears it, and every other
 * callback only logs. getVisibleActivity therefore returns null between a pause and the next
 * resume, or once the stored activity has been garbage collected. Nothing is tracked until
 * registerLifeCycleCallbacks has been called with the application.
 */
package tv.belsario.utils.appstatemonitor.impls;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import tv.belsario.utils.Logger;

/*
Use this class if you need to determine only the activities that are visible
- w.r.t to Application<br>
Else, rely on androidx.lifecycle.ProcessLifecycleOwner
 */
class ActivityLifeCycleObserver implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = ActivityLifeCycleObserver.class.getSimpleName();

    /**
     * Held weakly so that this observer does not keep a paused or destroyed activity from being
     * garbage collected; null means no activity is currently resumed.
     */
    @Nullable
    private WeakReference<Activity> visibleActivityWeakRef;

    public void registerLifeCycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Logger.i(LOG_TAG, "Activity " + activity + " created");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Logger.i(LOG_TAG, "Activity " + activity + " started");
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The newly resumed activity replaces whatever was stored before.
        setVisibleActivity(activity);
        Logger.i(LOG_TAG, "Activity " + activity + " resumed");
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Clears the slot whichever activity paused; when moving from activity A to B, A pauses
        // before B resumes, so the slot ends up holding B.
        setVisibleActivity(null);
        Logger.i(LOG_TAG, "Activity " + activity + " paused");
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Logger.i(LOG_TAG, "Activity " + activity + " stopped");
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Logger.i(LOG_TAG, "Activity " + activity + " saved instance");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Logger.i(LOG_TAG, "Activity " + activity + " destroyed");
    }

    /**
     * Synchronized with the getter so a reader on another thread never sees the reference half
     * replaced; the old reference is cleared before a new one is made, and passing null just
     * leaves the slot empty.
     */
    private synchronized void setVisibleActivity(@Nullable Activity visibleActivity) {
        Logger.v(LOG_TAG, "setVisibleActivity " + visibleActivity);
        if (null != visibleActivityWeakRef) {
            visibleActivityWeakRef.clear();
            visibleActivityWeakRef = null;
        }

        if (null != visibleActivity) {
            visibleActivityWeakRef = new WeakReference<>(visibleActivity);
        }
    }

    @Nullable
    public synchronized Activity getVisibleActivity() {
        // get() itself can return null if the activity has already been collected, so callers must
        // handle null in both cases.
        return (null != visibleActivityWeakRef) ? visibleActivityWeakRef.get() : null;
    }
}
