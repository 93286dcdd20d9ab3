/*
 * Checks AppStateMonitorWithTimeout, which reports foreground as soon as an activity comes up but
 * holds back background until 750 ms of main-looper time have passed after the last stop. advance
 * moves Robolectric's paused main looper on by simulated time, so the tests can land on either
 * side of that limit. Each test resets the singleton, registers it on the application and adds a
 * recording listener, which hears nothing while the state is still unknown.
 */
package tv.belsario.utils.appstatemonitor.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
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
public class AppStateMonitorWithTimeoutTest {

    private final List<String> events = new ArrayList<>();
    private AppStateMonitorWithTimeout monitor;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        AppStateMonitorWithTimeout.setInstance(null);
        monitor = AppStateMonitorWithTimeout.getInstance();
        application.registerActivityLifecycleCallbacks(monitor);
        monitor.addListener(new AppStateListener() {
            @Override
            public void onForeground() {
                events.add("foreground");
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        });
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsBackground750MillisecondsAfterTheLastStop() {
        assertEquals(AppStateMonitorWithTimeout.AppState.UNKNOWN, monitor.getAppState());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Foreground is reported during setup itself, before any looper time passes.
        assertEquals(List.of("foreground"), events);
        assertEquals(AppStateMonitorWithTimeout.AppState.FOREGROUND, monitor.getAppState());

        // Moving from one activity to the next stays in the foreground.
        first.pause();
        // The second activity starts before the first stops, so no background report is left
        // pending, and 1000 ms later there is still one event.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop().destroy();
        advance(1000);
        assertEquals(List.of("foreground"), events);

        second.pause().stop();
        // At 749 ms after the stop nothing has fired; the one further millisecond reaches 750 and
        // delivers background.
        advance(749);
        assertEquals(List.of("foreground"), events);
        advance(1);
        assertEquals(List.of("foreground", "background"), events);
        assertEquals(AppStateMonitorWithTimeout.AppState.BACKGROUND, monitor.getAppState());
        second.destroy();
    }

    @Test
    public void aConfigurationChangeOrAQuickReturnReportsNoNewState() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Recreating stops and starts the activity well inside the limit, so no state change is
        // reported.
        activity.recreate();
        advance(1000);
        assertEquals(List.of("foreground"), events);

        activity.pause().stop();
        advance(300);
        // Starting again 300 ms after the stop, before 750 ms, keeps the app in foreground with no
        // background report even after a further second.
        activity.start().resume();
        advance(1000);
        assertEquals(List.of("foreground"), events);
        assertEquals(AppStateMonitorWithTimeout.AppState.FOREGROUND, monitor.getAppState());
        activity.pause().stop().destroy();
    }
}
