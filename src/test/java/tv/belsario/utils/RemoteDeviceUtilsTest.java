/*
 * Checks RemoteDeviceUtils.getRemoteDeviceName. With the BLUETOOTH permission it should give the
 * adapter name set in setUp. Without the permission, or with no context, it should give the
 * manufacturer and model. setUp hands the application to UtilsManager and tearDown clears it.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceUtilsTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        UtilsManager.init(application);
        // A name that differs from the fallback, so each test can tell which source was used.
        BluetoothAdapter.getDefaultAdapter().setName("Living room phone");
    }

    @After
    public void tearDown() {
        UtilsManager.init(null);
    }

    @Test
    public void givesTheBluetoothNameWhenPermitted() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH);

        assertEquals("Living room phone", RemoteDeviceUtils.getRemoteDeviceName());
    }

    @Test
    public void fallsBackToManufacturerAndModel() {
        // Robolectric's Build values, joined by one space.
        String fallback = Build.MANUFACTURER + " " + Build.MODEL;

        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(fallback, RemoteDeviceUtils.getRemoteDeviceName());

        // With no context the same fallback comes back, not an error.
        UtilsManager.init(null);
        assertEquals(fallback, RemoteDeviceUtils.getRemoteDeviceName());
    }
}
