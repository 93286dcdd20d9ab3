/*
 * Collects the device's IPv6 addresses from the active network, as strings, for API 23 and above.
 * The public entry point checks the API level and then queries ConnectivityManager. That query
 * walks from the active network to its capabilities and then its link properties. Each link
 * address is passed to a filter that drops loopback, link-local and non-IPv6 addresses and strips
 * any scope suffix. Any missing step or exception ends the walk early and returns whatever was
 * gathered.
 */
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
 * Helper for collecting IPv6 addresses from the device.
 */
class NetworkIPv6Helper(private val context: Context) {

    companion object {
        /**
         * Tag used by every log call in this class.
         */
        private val LOG_TAG = NetworkIPv6Helper::class.java.simpleName
    }

    /**
     * Collects the non-loopback, non-link-local IPv6 addresses of the active WiFi/Ethernet network.
     *
     * @return List of IPv6 address strings. Empty list if none found or below API 23.
     */
    fun getLocalNetworkIPv6Addresses(): List<String> {
        // ConnectivityManager.activeNetwork needs API 23, so older devices get an empty list
        // without the system service being queried.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getLocalNetworkIPv6FromConnectivityManager()
        } else {
            emptyList()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @VisibleForTesting
    internal fun getLocalNetworkIPv6FromConnectivityManager(): List<String> {
        // The same list is returned at every exit, so an exception midway still yields the
        // addresses already added.
        val ipv6List = mutableListOf<String>()
        try {
            val connectivityManager = getConnectivityManager()
            if (connectivityManager == null) {
                Logger.w(LOG_TAG, "CM: ConnectivityManager not available")
                return ipv6List
            }

            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                Logger.w(LOG_TAG, "CM: No active network")
                return ipv6List
            }

            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities == null) {
                Logger.w(LOG_TAG, "CM: NetworkCapabilities not available")
                return ipv6List
            }

            // The network must be WiFi or Ethernet and report the INTERNET capability. A cellular
            // network, or WiFi without INTERNET, returns an empty list.
            val isConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (!(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) ||
                !isConnected) {
                Logger.d(LOG_TAG, "CM: Active network is not WiFi/Ethernet, skipping IPv6 collection")
                return ipv6List
            }

            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            if (linkProperties == null) {
                Logger.d(LOG_TAG, "CM: LinkProperties not available")
                return ipv6List
            }

            Logger.d(LOG_TAG, "CM: Found ${linkProperties.linkAddresses.size} link addresses")

            for (linkAddress in linkProperties.linkAddresses) {
                val address = linkAddress.address
                extractAndAddIPv6(address, ipv6List, "CM")
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "CM: Error getting IPv6 from ConnectivityManager", e)
        }

        Logger.d(LOG_TAG, "CM: Found ${ipv6List.size} IPv6 address(es)")
        ipv6List.forEach { ipv6 ->
            Logger.d(LOG_TAG, "CM: Found IPv6 address: $ipv6")
        }

        return ipv6List
    }

    @VisibleForTesting
    internal fun extractAndAddIPv6(address: InetAddress, ipv6List: MutableList<String>, logPrefix: String) {
        // For example, ::1 (loopback), fe80::1 (link-local) and any IPv4 address are skipped,
        // while 2001:db8::1 is added. Duplicates are not removed.
        if (address is Inet6Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
            val ipv6 = address.hostAddress
            if (ipv6 != null) {
                // Strip the scope id suffix (e.g. "%wlan0")
                val percentIndex = ipv6.indexOf('%')
                // For example, "2001:db8::5%wlan0" becomes "2001:db8::5".
                val cleanIpv6 = if (percentIndex > 0) ipv6.substring(0, percentIndex) else ipv6
                ipv6List.add(cleanIpv6)
            }
        } else {
            Logger.d(LOG_TAG, "$logPrefix: Skipping non-IPv6 address: ${address.hostAddress}")
        }
    }

    @VisibleForTesting
    internal fun getConnectivityManager(): ConnectivityManager? {
        val service = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        // A safe cast gives null if the service is missing or of another type; the caller logs
        // this and returns an empty list.
        return service as? ConnectivityManager
    }
}
