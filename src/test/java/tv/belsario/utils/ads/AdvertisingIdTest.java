/*
 * Checks how AdvertisingIdClientFactory picks an advertising-id client by device type and by
 * thread, and what each client reports. Android clients used off the main thread return the id
 * that the Play services AdvertisingIdClient gives in this environment, read in setUp as
 * standInId. On the main thread the factory returns the shared cache client. Fire TV reads
 * Settings.Secure, and other types or a null context give "UNKNOWN". The last test shows both
 * cache clients filling in, upper-cased, once AppStateMonitor sees the app come to the foreground.
 */
package tv.belsario.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.utils.UtilsManager;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.model.session.app.AppSessionModel;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    private Application application;
    private String standInId;
    /**
     * Set only by the last test, so tearDown takes it down only when it exists.
     */
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        UtilsManager.init(application);
        standInId = AdvertisingIdClient.getAdvertisingIdInfo(application).getId();
    }

    @After
    public void tearDown() {
        if (null != activity) {
            // Takes the activity down and idles the main looper for a second, so delayed work
            // posted on the way to the background runs before the next test.
            activity.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Clears the context so later tests start without one.
        UtilsManager.init(null);
    }

    /** Runs work on a thread that is not the main one, as an app's background work would. */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        // FutureTask rethrows anything thrown inside work, failed asserts included, from get,
        // wrapped in an ExecutionException. The 10 s timeout keeps a stuck call from hanging the
        // test.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void androidClientOffTheMainThreadGivesTheServiceId() throws Exception {
        String[] idAndTracking = offMainThread(() -> {
            // The type is given as plain text here rather than the ANDROID constant. Off the main
            // thread it yields a MobileAdvertisingIdClient.
            AdvertisingIdClientInterface client = AdvertisingIdClientFactory.getAdvertisingIdClient(application, "Android");
            assertTrue(client instanceof MobileAdvertisingIdClient);
            return new String[] {client.getDeviceIDFA(), client.getLimitAdTracking()};
        });

        assertEquals(standInId, idAndTracking[0]);
        // Limit-ad-tracking is reported as text: "false".
        assertEquals("false", idAndTracking[1]);

        // Built directly rather than through the factory, this client also answers on the test
        // thread.
        AndroidAdvertisingIdClient androidClient = new AndroidAdvertisingIdClient(application);
        assertEquals(standInId, androidClient.getDeviceIDFA());
        assertEquals("false", androidClient.getLimitAdTracking());
    }

    @Test
    public void androidClientOnTheMainThreadIsTheCache() {
        // Robolectric runs the test on the main thread, so the factory returns the cache singleton
        // itself.
        assertSame(MobileCacheAdvertisingIdClient.getInstance(),
                AdvertisingIdClientFactory.getAdvertisingIdClient(application, AdvertisingIdClientFactory.ANDROID));
    }

    @Test
    public void fireTvClientReadsTheSecureSettings() {
        AdvertisingIdClientInterface client =
                AdvertisingIdClientFactory.getAdvertisingIdClient(application, AdvertisingIdClientFactory.FIRE_TV);
        // Before the settings exist, both values are "UNKNOWN". The same client then picks up
        // later puts, so it reads the settings at each call.
        assertEquals("UNKNOWN", client.getDeviceIDFA());
        assertEquals("UNKNOWN", client.getLimitAdTracking());

        ContentResolver resolver = application.getContentResolver();
        Settings.Secure.putString(resolver, "advertising_id", "fire-ad-id");
        // A stored 1 reads as "true", and the 0 below reads as "false".
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        assertEquals("fire-ad-id", client.getDeviceIDFA());
        assertEquals("true", client.getLimitAdTracking());

        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        assertEquals("false", client.getLimitAdTracking());
    }

    @Test
    public void otherDevicesOrNoContextGiveUnknown() {
        AdvertisingIdClientInterface other =
                AdvertisingIdClientFactory.getAdvertisingIdClient(application, AdvertisingIdClientFactory.UNKNOWN);
        assertEquals("UNKNOWN", other.getDeviceIDFA());
        assertEquals("UNKNOWN", other.getLimitAdTracking());
        // A null context gives "UNKNOWN" even for an Android type.
        assertEquals("UNKNOWN", AdvertisingIdClientFactory.getAdvertisingIdClient(null, "android").getDeviceIDFA());
    }

    @Test
    public void sessionModelGivesTheIdUpperCasedAndItsTracking() throws Exception {
        String[] values = offMainThread(() -> new String[] {
                AppSessionModel.getInstance().getDeviceIDFAWithUpperCase(AdvertisingIdClientFactory.ANDROID),
                AppSessionModel.getInstance().getDeviceIDFA(AdvertisingIdClientFactory.ANDROID),
                AppSessionModel.getInstance().getLimitAdTracking(AdvertisingIdClientFactory.ANDROID)});

        // getDeviceIDFAWithUpperCase upper-cases the id, while getDeviceIDFA returns it as the
        // service gave it.
        assertEquals(standInId.toUpperCase(), values[0]);
        assertEquals(standInId, values[1]);
        assertEquals("false", values[2]);
        // A type that matches no client gives "UNKNOWN".
        assertEquals("UNKNOWN", AppSessionModel.getInstance().getDeviceIDFA("other"));
    }

    @Test
    public void cacheClientsFillWhenTheAppComesToTheForeground() throws Exception {
        // The host's part: an app's merged manifest starts this provider.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Drops the singleton so init runs against this application, after the provider above is
        // set up.
        AppStateMonitor.setInstance(null);
        AppStateMonitor.getInstance().init(application);
        MobileCacheAdvertisingIdClient mobileCache = MobileCacheAdvertisingIdClient.getInstance();
        AndroidCacheAdvertisingIdClient androidCache = AndroidCacheAdvertisingIdClient.getInstance();
        // Both caches register before the activity starts, so they see the move to the foreground.
        mobileCache.listenForAppStateChanges();
        androidCache.listenForAppStateChanges();

        activity = Robolectric.buildActivity(Activity.class).setup();
        // Runs the lifecycle work posted by starting the activity.
        shadowOf(Looper.getMainLooper()).idle();

        // The cache clients store the id upper-cased.
        String expected = standInId.toUpperCase();
        // The caches fill in asynchronously, so this polls for up to ten seconds. The asserts
        // below then show which cache is still missing its value.
        long deadline = System.currentTimeMillis() + 10000;
        while ((!expected.equals(mobileCache.getDeviceIDFA()) || !expected.equals(androidCache.getDeviceIDFA()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, mobileCache.getDeviceIDFA());
        assertEquals("false", mobileCache.getLimitAdTracking());
        assertEquals(expected, androidCache.getDeviceIDFA());
        assertEquals("false", androidCache.getLimitAdTracking());
    }
}
