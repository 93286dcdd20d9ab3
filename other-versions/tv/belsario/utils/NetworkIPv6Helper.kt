package tv.belsario.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Helper class for collecting IPv6 addresses from the device's active network interfaces.
 *
 * This class provides IPv6 address collection using ConnectivityManager
 * for devices running Android 6.0 (API 23) or higher.
 *
 * Only collects IPv6 addresses from the active network when it's WiFi or Ethernet.
 */
internal class NetworkIPv6Helper(private val context: Context) {
    companion object {
        private const val LOG_TAG = "NetworkIPv6Helper"
    }

    /**
     * Get all IPv6 addresses assigned to network interfaces on the local network.
     *
     * Only collects IPv6 addresses if the active network is WiFi or Ethernet.
     * Returns an empty list if:
     * - Device is running Android version below API 23
     * - Active network is not WiFi or Ethernet
     * - No active network is available
     * - No qualifying IPv6 addresses
     *
     * @return List of IPv6 address strings (without zone identifiers)
     */
    fun getLocalNetworkIPv6Addresses(): List<String> {
        // activeNetwork and the LinkProperties lookup need API 23, so older devices always get an
        // empty list instead of a fallback.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getLocalNetworkIPv6FromConnectivityManager()
        } else {
            emptyList()
        }
    }

    /**
     * Get local network IPv6 addresses using ConnectivityManager (Android 6.0+).
     *
     * Only collects IPv6 addresses if the active network is WiFi or Ethernet.
     *
     * @return List of IPv6 address strings
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @VisibleForTesting
    internal fun getLocalNetworkIPv6FromConnectivityManager(): List<String> {
        // The same mutable list is returned on every early exit, so callers always receive a list,
        // never null.
        val ipv6List = mutableListOf<String>()

        // Any exception leaves whatever addresses were collected before the failure in the list;
        // the caller gets a partial list rather than an error.
        try {
            val connectivityManager = getConnectivityManager()
            if (connectivityManager == null) {
                Logger.w(LOG_TAG, "CM: ConnectivityManager not available")
                return ipv6List
            }

            // Get active network (API 23+)
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                Logger.w(LOG_TAG, "CM: No active network")
                return ipv6List
            }

            // Get network capabilities
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities == null) {
                Logger.w(LOG_TAG, "CM: NetworkCapabilities not available")
                return ipv6List
            }

            // Check if active network is connected and is WiFi or Ethernet
            val isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Both checks must hold: an internet-capable cellular network and a Wi-Fi network
            // without internet capability both return an empty list.
            val isWifiOrEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

            // Only collect IPv6 addresses from WiFi or Ethernet connections
            if (!isConnected || !isWifiOrEthernet) {
                Logger.d(LOG_TAG, "CM: Active network is not WiFi/Ethernet, skipping IPv6 collection")
                return ipv6List
            }

            // Get link properties for the network
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            if (linkProperties == null) {
                Logger.d(LOG_TAG, "CM: LinkProperties not available")
                return ipv6List
            }

            // Extract IPv6 addresses from link addresses
            Logger.d(LOG_TAG, "CM: Found ${linkProperties.linkAddresses.size} link addresses")
            // Addresses are added in the order LinkProperties returns them, and duplicates are not
            // removed.
            for (linkAddress in linkProperties.linkAddresses) {
                val address = linkAddress.address
                extractAndAddIPv6(address, ipv6List, "CM")
            }

        } catch (e: Exception) {
            Logger.e(LOG_TAG, "CM: Error getting IPv6 from ConnectivityManager", e)
        }

        // The summary logging runs after every path that reaches the end, including the catch
        // path.
        Logger.d(LOG_TAG, "CM: Found ${ipv6List.size} IPv6 address(es)")
        for (ipv6 in ipv6List) {
            Logger.d(LOG_TAG, "CM: Found IPv6 address: $ipv6")
        }

        return ipv6List
    }

    /**
     * Extract IPv6 address from an InetAddress and add it to the list if valid.
     *
     * @param address The InetAddress to check
     * @param ipv6List The list to add valid IPv6 addresses to
     * @param logPrefix Prefix for log messages
     */
    @VisibleForTesting
    internal fun extractAndAddIPv6(address: InetAddress, ipv6List: MutableList<String>, logPrefix: String) {
        // Skip loopback (::1), link-local (fe80::), and IPv4 addresses
        if (address !is Inet6Address || address.isLoopbackAddress || address.isLinkLocalAddress) {
            Logger.d(LOG_TAG, "$logPrefix: Skipping non-IPv6 address: ${address.hostAddress}")
            return
        }

        // Get IPv6 address without zone identifier
        // Zone identifiers look like: fe80::1%eth0
        var ipv6 = address.hostAddress
        // A null hostAddress is skipped silently rather than added, so the list never holds null
        // entries.
        if (ipv6 != null) {
            val zoneIndex = ipv6.indexOf('%', 0)
            // Only a '%' past the first character is treated as a zone separator; at index 0
            // nothing would be left, so the string is kept whole. Example: "2001:db8::1%wlan0"
            // becomes "2001:db8::1".
            if (zoneIndex > 0) {
                ipv6 = ipv6.substring(0, zoneIndex)
            }
            ipv6List.add(ipv6)
        }
    }

    @VisibleForTesting
    internal fun getConnectivityManager(): ConnectivityManager? {
        val service = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        // A missing or unexpected service object is reported as null so that the caller logs and
        // returns an empty list instead of failing on a cast.
        return if (service is ConnectivityManager) service else null
    }
}
