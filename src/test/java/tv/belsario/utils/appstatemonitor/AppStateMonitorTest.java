package tv.belsario.utils.appstatemonitor;

import static org.junit.Assert.assertEquals;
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
        AppStateMonitor.setInstance(null);
        AppStateMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        AppStateMonitor.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // The process lifecycle outlives a test: leave it with no activity resumed.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void reportsForegroundWhenAnActivityResumes() {
        activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("foreground"), events);
    }
}
