/*
 * Checks NetworkUtils' static queries about the active network and the Wi-Fi connection, which
 * read the context given to UtilsManager.init. setUp passes the Robolectric application and
 * tearDown passes null, so no test leaves its context behind for the next. activeNetwork and
 * wifiConnection shape what the ConnectivityManager and WifiManager shadows report before each
 * query. The last test builds its expected values from java.net.NetworkInterface on whatever host
 * runs it.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private Context context;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        UtilsManager.init(context);
    }

    @After
    public void tearDown() {
        UtilsManager.init(null);
    }

    /** Gives the active network these transports, with or without internet. */
    private void activeNetwork(boolean internet, int... transports) {
        // Fresh capabilities on each call, so the given transports replace the earlier ones
        // instead of adding to them.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Attached to whatever network is active at the time of the call.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    private void wifiConnection(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null ssid leaves the SSID unset rather than setting it to null.
        if (null != ssid) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(info).setBSSID(bssid);
        // Installs info as the WifiManager's current connection.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void reportsWifiAndItsNames() {
        activeNetwork(true, NetworkCapabilities.TRANSPORT_WIFI);
        wifiConnection("home", "12:34:56:78:9a:bc");

        assertTrue(NetworkUtils.isWifiAvailable());
        assertTrue(NetworkUtils.isConnectedToWiFiOrLAN());
        // The SSID comes back as the platform gives it, quotes included.
        assertEquals("\"home\"", NetworkUtils.getWifiSSID());
        assertEquals("12:34:56:78:9a:bc", NetworkUtils.getWifiBSSID());
        // The same NetworkInfo object that ConnectivityManager returns, not a copy.
        assertSame(connectivityManager.getActiveNetworkInfo(), NetworkUtils.getActiveNetworkInfo());
    }

    @Test
    public void maskedNamesBecomeUnknown() {
        activeNetwork(true, NetworkCapabilities.TRANSPORT_WIFI);
        // With no SSID to show, the platform reports "<unknown ssid>".
        wifiConnection(null, "02:00:00:00:00:00");

        // Both names become "UNKNOWN" rather than the platform's placeholder values.
        assertEquals("UNKNOWN", NetworkUtils.getWifiSSID());
        assertEquals("UNKNOWN", NetworkUtils.getWifiBSSID());
    }

    @Test
    public void lanCountsOnlyForWifiOrLanAndInternetIsRequired() {
        wifiConnection("home", "12:34:56:78:9a:bc");

        activeNetwork(true, NetworkCapabilities.TRANSPORT_ETHERNET);
        // Ethernet is not Wi-Fi but still counts as LAN. SSID and BSSID give an empty string even
        // though a Wi-Fi connection is set, so the names depend on the active transport being
        // Wi-Fi.
        assertFalse(NetworkUtils.isWifiAvailable());
        assertTrue(NetworkUtils.isConnectedToWiFiOrLAN());
        assertEquals("", NetworkUtils.getWifiSSID());
        assertEquals("", NetworkUtils.getWifiBSSID());

        activeNetwork(false, NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi without the internet capability counts as neither Wi-Fi nor LAN.
        assertFalse(NetworkUtils.isWifiAvailable());
        assertFalse(NetworkUtils.isConnectedToWiFiOrLAN());

        activeNetwork(true, NetworkCapabilities.TRANSPORT_CELLULAR);
        // Cellular with internet is not LAN.
        assertFalse(NetworkUtils.isConnectedToWiFiOrLAN());
    }

    @Test
    public void noNetworkOrNoContextGivesNothing() {
        // With no active network, the info is null and both checks are false.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertNull(NetworkUtils.getActiveNetworkInfo());
        assertFalse(NetworkUtils.isWifiAvailable());
        assertFalse(NetworkUtils.isConnectedToWiFiOrLAN());

        // With no context the queries give null, false and an empty SSID instead of throwing.
        UtilsManager.init(null);
        assertNull(NetworkUtils.getActiveNetworkInfo());
        assertFalse(NetworkUtils.isConnectedToWiFiOrLAN());
        assertEquals("", NetworkUtils.getWifiSSID());
    }

    @Test
    public void ipv4AddressComesFromAnUpEth0OrWlan0() throws Exception {
        java.util.Set<String> candidates = new java.util.HashSet<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String name = networkInterface.getName();
            // Only interfaces named eth0 or wlan0, in any case, that are up; their IPv4 addresses
            // are the only acceptable answers.
            if ((name.equalsIgnoreCase("eth0") || name.equalsIgnoreCase("wlan0")) && networkInterface.isUp()) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (inetAddress instanceof Inet4Address) {
                        candidates.add(inetAddress.getHostAddress());
                    }
                }
            }
        }

        String address = new NetworkUtils().getIPV4Address();

        // With no such interface the method must return an empty string. Otherwise any candidate
        // is accepted, since the set of several has no order.
        if (candidates.isEmpty()) {
            assertEquals("", address);
        } else {
            assertTrue(address + " not in " + candidates, candidates.contains(address));
        }
    }
}
