/*
 * Answers connectivity questions from Android system services, which it looks up through the
 * context stored by UtilsManager.init. Before that call every lookup yields null, so the checks
 * return false and the Wi-Fi getters return empty strings. On API 24 and up the checks read the
 * NetworkCapabilities of the active network, and on older versions they read its NetworkInfo. The
 * SSID and BSSID getters call isWifiAvailable first and read WifiInfo only when it returns true.
 * Each query logs its result.
 */
package tv.belsario.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {
    private static final String LOG_TAG = NetworkUtils.class.getSimpleName();

    /**
     * True only when the active network runs over Wi-Fi and also reports internet capability. A
     * Wi-Fi link without that capability, or an Ethernet link, gives false.
     */
    public static boolean isWifiAvailable() {
        boolean isWifiAvailable = false;
        // Check with NetworkInfo for Android API < 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NetworkCapabilities networkCapabilities = getActiveNetworkCapabilities();
            if (null != networkCapabilities) {
                isWifiAvailable =
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        else {
            NetworkInfo networkInfo = getActiveNetworkInfo();

            if (null != networkInfo) {
                // On older versions the active network must be connected and of TYPE_WIFI; any
                // other type gives false.
                isWifiAvailable = networkInfo.isConnected() &&
                        networkInfo.isConnectedOrConnecting() &&
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }

        Logger.i(LOG_TAG, "isWifiAvailable: " + isWifiAvailable);
        return isWifiAvailable;
    }

    /**
     * Same test as isWifiAvailable, except Ethernet also counts. An Ethernet network with internet
     * capability gives true here but false there.
     */
    public static boolean isConnectedToWiFiOrLAN() {
        boolean isWiFiOrLANAvailable = false;

        // Check with NetworkInfo for Android API < 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NetworkCapabilities networkCapabilities = getActiveNetworkCapabilities();
            if (null != networkCapabilities) {
                isWiFiOrLANAvailable =
                        (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        else {
            NetworkInfo networkInfo = getActiveNetworkInfo();

            if (null != networkInfo) {
                isWiFiOrLANAvailable = networkInfo.isConnected() &&
                        networkInfo.isConnectedOrConnecting() &&
                        (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
            }
        }

        Logger.i(LOG_TAG, "isWiFiOrLANAvailable: " + isWiFiOrLANAvailable);
        return isWiFiOrLANAvailable;
    }

    /**
     * Returns an empty string when there is no WifiManager or Wi-Fi is unavailable. Otherwise it
     * returns whatever getSSID gives, which can be null.
     */
    public static String getWifiSSID() {
        String ssid = "";

        WifiManager wifiManager = getWifiManager();
        if (null != wifiManager && NetworkUtils.isWifiAvailable()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                ssid = wifiInfo.getSSID();
                // This placeholder is what the platform reports when the SSID cannot be read. It
                // is replaced by UNKNOWN so callers see one fixed marker.
                if(ssid != null && ssid.equals("<unknown ssid>")) {
                    Logger.i(LOG_TAG, "Insufficient permissions to access SSID: " + ssid + " Setting to UNKNOWN");
                    ssid = "UNKNOWN";
                }
            }
        }

        Logger.i(LOG_TAG, "SSID: " + ssid);
        return ssid;
    }

    public static String getWifiBSSID() {
        String bssid = "";

        WifiManager wifiManager = getWifiManager();
        if (null != wifiManager && NetworkUtils.isWifiAvailable()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                bssid = wifiInfo.getBSSID();
                // The BSSID gets the same treatment as the SSID: this placeholder address is
                // replaced by UNKNOWN.
                if (null != bssid && bssid.equals("02:00:00:00:00:00")) {
                    Logger.i(LOG_TAG, "Insufficient permissions to access BSSID: " + bssid + " Setting to UNKNOWN");
                    bssid = "UNKNOWN";
                }
            }
        }

        Logger.i(LOG_TAG, "BSSID: " + bssid);
        return bssid;
    }

    /**
     * This is an instance method, unlike the others, so callers need a NetworkUtils object. It
     * scans the interfaces named eth0 or wlan0 that are up and returns the first IPv4 address
     * found, in the order the platform lists them. IPv6 addresses are skipped.
     */
    public String getIPV4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if ( ( intf.getName().equalsIgnoreCase("eth0") ||
                       intf.getName().equalsIgnoreCase("wlan0")    ) && intf.isUp()) {
                    if(intf.getInetAddresses().hasMoreElements()) {
                        for (Enumeration<InetAddress> enumIpAddr = intf
                                .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (inetAddress instanceof Inet4Address) {
                                Logger.i(LOG_TAG, "IP = " + inetAddress.getHostAddress() + "| intf="
                                        + intf.getName());
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while listing interfaces or addresses gives the same empty string as
            // finding no match.
            return "";
        }
        return "";
    }

    /**
     * Null when no context has been set or when there is no active network.
     */
    @Nullable
    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = NetworkUtils.getConnectivityManager();
        if (null != connectivityManager) {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Called only on API 24 and up. Returns null when no context has been set.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable
    private static NetworkCapabilities getActiveNetworkCapabilities() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (null != connectivityManager) {
            Network network = connectivityManager.getActiveNetwork();
            return connectivityManager.getNetworkCapabilities(network);
        }
        return null;
    }

    private static ConnectivityManager getConnectivityManager() {
        // Uses the stored context as is. Before UtilsManager.init this context is null, and so is
        // the result.
        Context context = UtilsManager.getContext();
        if (null != context) {
            return  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return null;
    }

    private static WifiManager getWifiManager() {
        Context context = UtilsManager.getContext();
        if (null != context) {
            // WIFI_SERVICE is fetched from the application context rather than from the stored
            // context.
            context = context.getApplicationContext();
            if (null != context) {
                return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
        }
        return null;
    }
}
