/*
 * Checks that CarrierInfo fills the registered carriers from the network operator name and the
 * current carriers from the SIM operator name, set through Robolectric's shadow TelephonyManager,
 * and that a null context yields empty lists.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarrierInfoTest {

    @Test
    public void readsTheRegisteredAndCurrentCarrierNames() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Two different names show which source feeds which list.
        shadowOf(telephonyManager).setNetworkOperatorName("Roaming Net");
        shadowOf(telephonyManager).setSimOperatorName("Home Sim");

        CarrierInfo carrierInfo = new CarrierInfo(context);

        assertEquals(List.of("Roaming Net"), carrierInfo.getRegisteredCarriers());
        assertEquals(List.of("Home Sim"), carrierInfo.getCurrentCarriers());
    }

    @Test
    public void noContextGivesNoCarriers() {
        // With no context there is no telephony service to ask, and both lists come back empty
        // rather than null.
        CarrierInfo carrierInfo = new CarrierInfo(null);

        assertTrue(carrierInfo.getRegisteredCarriers().isEmpty());
        assertTrue(carrierInfo.getCurrentCarriers().isEmpty());
    }
}
