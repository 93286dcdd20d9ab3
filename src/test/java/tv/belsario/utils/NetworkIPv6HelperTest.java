/*
 * Checks NetworkIPv6Helper, which lists the global IPv6 addresses of the active network. setUp
 * gives the active network four addresses through the Robolectric ConnectivityManager shadow: two
 * global IPv6, one link-local and one IPv4. Each test then sets the network's capabilities with
 * transports and asks a fresh helper for the list. The tests show which transports and states
 * yield the two addresses and which yield an empty list.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkIPv6HelperTest {

    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Both the link properties and the capabilities are attached to this same active network
     * object.
     */
    private Network network;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivityManager.getActiveNetwork();

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addLinkAddress(new LinkAddress(InetAddress.getByName("2001:db8::10"), 64));
        linkProperties.addLinkAddress(new LinkAddress(
                Inet6Address.getByAddress(null, InetAddress.getByName("2001:db8::20").getAddress(), 3), 64));
        linkProperties.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        linkProperties.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.7"), 24));
        shadowOf(connectivityManager).setLinkProperties(network, linkProperties);
    }

    /**
     * Replaces the network's capabilities with one transport plus, if internet is true, the
     * internet capability; earlier settings do not carry over.
     */
    private void transports(boolean internet, int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void collectsTheGlobalIPv6AddressesOfTheActiveWifiNetwork() {
        transports(true, NetworkCapabilities.TRANSPORT_WIFI);

        // Link-local and IPv4 addresses are left out; the scope suffix is cut off.
        assertEquals(List.of("2001:db8:0:0:0:0:0:10", "2001:db8:0:0:0:0:0:20"),
                new NetworkIPv6Helper(context).getLocalNetworkIPv6Addresses());
    }

    @Test
    public void otherNetworksGiveNoAddresses() {
        transports(true, NetworkCapabilities.TRANSPORT_ETHERNET);
        // Ethernet with internet also yields both global addresses.
        assertEquals(2, new NetworkIPv6Helper(context).getLocalNetworkIPv6Addresses().size());

        transports(true, NetworkCapabilities.TRANSPORT_CELLULAR);
        // A cellular network gives an empty list, even with internet.
        assertTrue(new NetworkIPv6Helper(context).getLocalNetworkIPv6Addresses().isEmpty());

        transports(false, NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi without the internet capability gives an empty list.
        assertTrue(new NetworkIPv6Helper(context).getLocalNetworkIPv6Addresses().isEmpty());

        transports(true, NetworkCapabilities.TRANSPORT_WIFI);
        // With no link properties there is nothing to read, so the list is empty rather than an
        // error.
        shadowOf(connectivityManager).setLinkProperties(network, null);
        assertTrue(new NetworkIPv6Helper(context).getLocalNetworkIPv6Addresses().isEmpty());

        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // With no active network the list is empty.
        assertTrue(new NetworkIPv6Helper(context).getLocalNetworkIPv6Addresses().isEmpty());
    }
}
