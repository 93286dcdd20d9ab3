/*
 * Checks AppStateMonitorWithCounters, which hears activity callbacks directly once it is
 * registered on the application, so events land synchronously with no looper idling. Each test
 * resets the singleton and then registers the monitor at a different point. One test registers it
 * before any activity exists; the other registers it after an activity is already resumed, to show
 * how missed starts are handled. A recording listener appends each reported state to events.
 */
package tv.belsario.utils.appstatemonitor.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.utils.appstatemonitor.AppStateListener;

@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorWithCountersTest {

    private final List<String> events = new ArrayList<>();
    private final AppStateListener listener = new AppStateListener() {
        @Override
        public void onForeground() {
            events.add("foreground");
        }

        @Override
        public void onBackground() {
            events.add("background");
        }
    };
    private Application application;
    private AppStateMonitorWithCounters monitor;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        AppStateMonitorWithCounters.setInstance(null);
        monitor = AppStateMonitorWithCounters.getInstance();
    }

    @Test
    public void reportsForegroundAndBackgroundButNotAConfigurationChange() {
        // Registered before the activity exists, so its start and resume are counted.
        application.registerActivityLifecycleCallbacks(monitor);
        monitor.addListener(listener);
        // A new listener hears the current state at once, and with no activity started that state
        // is background.
        assertEquals(List.of("background"), events);
        assertTrue(monitor.isAppLaunching());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("background", "foreground"), events);
        assertTrue(monitor.isAppInForeground());
        assertFalse(monitor.isAppLaunching());
        assertSame(activity.get(), monitor.getVisibleActivity());

        // A configuration change stops and restarts the activity without a state event, and the
        // visible activity becomes the new instance returned by get().
        activity.recreate();
        assertEquals(List.of("background", "foreground"), events);
        assertSame(activity.get(), monitor.getVisibleActivity());

        activity.pause();
        assertNull(monitor.getVisibleActivity());
        // The background report comes with the stop, not the pause.
        activity.stop();
        assertEquals(List.of("background", "foreground", "background"), events);
        assertFalse(monitor.isAppInForeground());

        monitor.removeListener(listener);
        activity.start();
        // The removed listener hears nothing of the restart, so events stays at three.
        assertEquals(3, events.size());
        activity.stop().destroy();
    }

    @Test
    public void aPauseWithNoStartSeenCountsAsForeground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Registered after setup, so the monitor never saw this activity start or resume.
        application.registerActivityLifecycleCallbacks(monitor);
        monitor.addListener(listener);

        // The pause alone brings a foreground report, and the stop then reports background as
        // usual.
        activity.pause();
        assertEquals(List.of("background", "foreground"), events);
        activity.stop();
        assertEquals(List.of("background", "foreground", "background"), events);
        activity.destroy();
    }
}
