/*
 * Reports carrier names from the system telephony service, each as a list holding at most one
 * name. Both getters obtain the TelephonyManager through the context given to the constructor,
 * read one name, and log the list. A null context or an unavailable service yields an empty list.
 */
package tv.belsario.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class CarrierInfo {

    // ----------------------------------------------------------------------------------
    // Locals
    // ----------------------------------------------------------------------------------

    private static final String LOG_TAG = CarrierInfo.class.getSimpleName();

    /**
     * May be null, in which case getTelephonyManager returns null.
     */
    private final Context context;

    // ----------------------------------------------------------------------------------
    // APIs
    // ----------------------------------------------------------------------------------

    public CarrierInfo(Context context) {
        this.context = context;
    }

    /*
    Name of the Registered Carriers
     */
    public ArrayList<String> getRegisteredCarriers() {

        ArrayList<String> registeredCarriers = new ArrayList<>();

        // NOTE: in case of multisim, this will return info for only 1 of the sims
        TelephonyManager telephonyManager = getTelephonyManager();
        if (null != telephonyManager) {
            // getNetworkOperatorName gives the name of the network the device is registered on,
            // which can differ from the SIM's provider, for example when roaming.
            String registeredCarrierName = telephonyManager.getNetworkOperatorName();
            if (null != registeredCarrierName) {
                registeredCarriers.add(registeredCarrierName);
            }
        }

        Logger.v(LOG_TAG, "RegisteredCarriers: " + registeredCarriers);

        return registeredCarriers;

    }

    /*
    Name of the Current Carriers
     */
    public ArrayList<String> getCurrentCarriers() {

        ArrayList<String> currentCarriers = new ArrayList<>();

        // NOTE: in case of multisim, this will return info for only 1 of the sims
        TelephonyManager telephonyManager = getTelephonyManager();
        if (null != telephonyManager) {
            // getSimOperatorName gives the provider named by the SIM, unlike the network name used
            // in getRegisteredCarriers.
            String currentCarrierName = telephonyManager.getSimOperatorName();
            if (null != currentCarrierName) {
                currentCarriers.add(currentCarrierName);
            }
        }

        Logger.v(LOG_TAG, "CurrentCarriers: " + currentCarriers);

        return currentCarriers;

    }

    // ----------------------------------------------------------------------------------
    // Internal helpers
    // ----------------------------------------------------------------------------------

    private TelephonyManager getTelephonyManager() {
        // Returns null when there is no context or the system offers no telephony service.
        TelephonyManager telephonyManager = null;
        if (null != context) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }
}
