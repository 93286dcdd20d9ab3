/*
 * Follows a real Robolectric activity through its lifecycle and records each listener call, to
 * check when the monitor reports foreground and background. The order of lifecycle steps drives
 * every assert.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The older monitor, in tv.belsario.utils, registered for the activity callbacks as its comment asks. */
@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorTest {

    @Test
    public void reportsForegroundAndBackgroundButNotAConfigurationChange() {
        // Clears the shared instance so getInstance builds a fresh monitor that is unaffected by
        // earlier tests.
        AppStateMonitor.setInstance(null);
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(monitor);
        final List<String> events = new ArrayList<>();
        AppStateListener listener = new AppStateListener() {
            @Override
            public void onForeground() {
                events.add("foreground");
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        };
        monitor.addListener(listener);
        // Adding a listener reports the current state at once; with no activity started yet, that
        // is background while the app is still launching.
        assertEquals(List.of("background"), events);
        assertTrue(monitor.isAppLaunching());

        // setup runs create, start and resume, which ends the launch and makes this activity the
        // visible one.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("background", "foreground"), events);
        assertFalse(monitor.isAppLaunching());
        assertTrue(monitor.isAppInForeground());
        assertSame(activity.get(), monitor.getVisibleActivity());

        // Recreate stops and restarts the activity, yet no event is added, so a configuration
        // change does not count as going to the background.
        activity.recreate();
        assertEquals(List.of("background", "foreground"), events);
        assertTrue(monitor.isAppInForeground());

        // The visible activity is cleared at pause, but background is reported only at stop.
        activity.pause();
        assertNull(monitor.getVisibleActivity());
        activity.stop();
        assertEquals(List.of("background", "foreground", "background"), events);
        assertFalse(monitor.isAppInForeground());

        // After removal, restarting the activity adds nothing, and the count stays at 3.
        monitor.removeListener(listener);
        activity.start();
        assertEquals(3, events.size());
        activity.stop().destroy();
    }
}
