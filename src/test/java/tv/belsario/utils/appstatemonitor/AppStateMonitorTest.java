/*
 * Checks the AppStateMonitor singleton under Robolectric by driving a plain Activity through its
 * lifecycle and reading what a recording listener and the monitor's query methods report. Each
 * test starts from a fresh singleton bound to the application, with a listener that appends
 * "foreground" or "background" to events. The tests idle the main looper because the callbacks
 * arrive through it. Process lifecycle state outlives a single test, so tearDown must pause, stop
 * and destroy the activity and let the delayed background report run.
 */
package tv.belsario.utils.appstatemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorTest {

    private final List<String> events = new ArrayList<>();
    private ActivityController<Activity> activity;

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

    @Before
    public void setUp() {
        // The host's part: an app's merged manifest starts this provider.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Dropping the singleton makes getInstance build a new monitor, so listeners and state
        // from an earlier test do not leak in.
        AppStateMonitor.setInstance(null);
        AppStateMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        // The monitor is still in its unknown state here, and the first test expects only
        // "foreground", so a listener joining in that state hears nothing.
        AppStateMonitor.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // The process lifecycle outlives a test: leave it with no activity resumed.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // One simulated second covers the delay before the process lifecycle reports the stop, as
        // the main test shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void reportsForegroundWhenAnActivityResumes() {
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Runs the posted main-looper work that carries the resume to the monitor before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("foreground"), events);
    }

    @Test
    public void tracksStateVisibleActivityAndForegroundTimeUntilBackground() {
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        // Before any activity resumes, the monitor reports launching, an unknown state, -1 for
        // time since foreground and no visible activity.
        assertTrue(monitor.isAppLaunching());
        assertEquals(BaseAppStateMonitor.AppState.UNKNOWN, monitor.getAppState());
        assertEquals(-1, monitor.timeSinceAppForegrounded());
        assertNull(monitor.getVisibleActivity());

        long before = System.currentTimeMillis();
        activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BaseAppStateMonitor.AppState.FOREGROUND, monitor.getAppState());
        assertTrue(monitor.isAppInForeground());
        assertFalse(monitor.isAppLaunching());
        assertSame(activity.get(), monitor.getVisibleActivity());
        // The foreground time is taken at the resume, so it is at least before; with before at
        // 1000 and the check at 1005, the elapsed time must lie in 0..5.
        assertTrue(monitor.appForegroundedTime() >= before);
        long sinceForeground = monitor.timeSinceAppForegrounded();
        assertTrue(sinceForeground >= 0 && sinceForeground <= System.currentTimeMillis() - before);

        // A listener that joins later hears the current state at once.
        final List<String> late = new ArrayList<>();
        monitor.addListener(new AppStateListener() {
            @Override
            public void onForeground() {
                late.add("foreground");
            }

            @Override
            public void onBackground() {
                late.add("background");
            }
        });
        assertEquals(List.of("foreground"), late);

        activity.pause().stop();
        // The visible activity is cleared at the pause itself, without waiting for the delayed
        // background report.
        assertNull(monitor.getVisibleActivity());
        // The process lifecycle reports the pause after a short delay.
        assertEquals(List.of("foreground"), events);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertEquals(List.of("foreground", "background"), events);
        assertEquals(BaseAppStateMonitor.AppState.BACKGROUND, monitor.getAppState());
        assertFalse(monitor.isAppInForeground());
        assertEquals(-1, monitor.timeSinceAppForegrounded());

        // Only the late listener stays registered, so the return to foreground appends to late and
        // leaves events at two entries.
        monitor.removeListener(listener);
        activity.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("foreground", "background"), events);
        assertEquals(List.of("foreground", "background", "foreground"), late);
    }
}
