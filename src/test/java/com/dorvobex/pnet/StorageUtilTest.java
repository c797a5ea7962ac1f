/*
 * Checks the static helpers of StorageUtil under Robolectric: IPv4 resolution and picking against
 * an allow list, DNS servers and network names read through a shadowed ConnectivityManager, and
 * small JSON, calendar and string helpers. Each test calls the helpers directly and checks their
 * results or the shared util.errorLog, so the log checks depend on which lines were written last.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.*;
import android.net.NetworkInfo.DetailedState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Test
    public void resolvesAndPicksIpv4() {
        // If localhost does not resolve, get(0) fails the test before any assertion runs, so the
        // list must be non-empty.
        InetAddress first = StorageUtil.resolveIpv4Hosts("localhost").get(0);
        assertTrue(first.isLoopbackAddress() && StorageUtil.resolveRandomIpv4("localhost").isLoopbackAddress());
        assertNull(StorageUtil.resolveIpv4Hosts("no-such-host.invalid"));
        String ip = first.getHostAddress();
        // When the resolved address is the only allowed entry, the pick must return that same
        // address.
        assertEquals(ip, StorageUtil.pickRandomIpv4Address("localhost", new ArrayList<>(List.of(ip))).getHostAddress());
        // all addresses off the list: logged (hidden tag) and, the list being longer, reported
        assertNull(StorageUtil.pickRandomIpv4Address("localhost", new ArrayList<>(List.of("192.0.2.1", "192.0.2.2"))));
        // The last two log lines come from the failed pick above: the logged line ends with the
        // host, then the report line follows.
        String[] lines = util.errorLog.get_recent_logs().split("\n");
        assertTrue(lines[lines.length - 2].endsWith(" localhost") && lines[lines.length - 1].endsWith("report  localhost"));
        // An empty allow list is rejected with InvalidParameterException rather than answered with
        // null.
        assertThrows(InvalidParameterException.class, () -> StorageUtil.pickRandomIpv4Address("localhost", new ArrayList<>()));
    }

    @Test
    public void answersForNetworks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf(util.getConnectivityManager(app));
        // With no networks, getDnsServers returns null rather than an empty array.
        cm.clearAllNetworks();
        assertNull(StorageUtil.getDnsServers(app));
        // A disconnected network 1 is added without link properties, so the single expected server
        // can only come from the connected network 2.
        cm.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, 0, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkInfo on = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        Network net = ShadowNetwork.newInstance(2);
        cm.addNetwork(net, on);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("192.0.2.53"));
        cm.setLinkProperties(net, lp);
        assertArrayEquals(new String[]{"192.0.2.53"}, StorageUtil.getDnsServers(app));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // the names are hidden: blank
        assertEquals("", StorageUtil.getTransportName(caps, app) + StorageUtil.getNetworkTypeName(on, app));
        // Null capabilities and a null NetworkInfo give null names rather than blank ones.
        assertNull(StorageUtil.getTransportName(null, app));
        assertNull(StorageUtil.getNetworkTypeName(null, app));
    }

    @Test
    public void helpers() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // The loopback interface's IPv4 set holds exactly the loopback address.
        assertEquals(Set.of(lo), StorageUtil.getIpv4Addresses(NetworkInterface.getByInetAddress(lo)));
        JSONArray a = new JSONArray();
        StorageUtil.addTimestampedEntry(a, "h");
        assertTrue(a.getJSONObject(0).getLong("") > 0); // both keys hidden (""): the time overwrites the address
        JSONObject first = new JSONObject();
        // prependObject puts the new object at index 0 and moves the timestamped entry to index 1.
        StorageUtil.prependObject(a, first);
        assertTrue(a.length() == 2 && a.get(0) == first);
        Calendar day = StorageUtil.getStartOfDay();
        // None of the four fields can be negative, so their sum is zero only when each one is
        // zero, which proves midnight.
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE) + day.get(Calendar.SECOND) + day.get(Calendar.MILLISECOND));
        // prefix, separator and suffix are hidden: blank
        assertEquals("h|ab|ab", StorageUtil.addPrefix("h") + "|" + StorageUtil.joinWithSeparator("a", "b") + "|" + StorageUtil.buildMessage("a", "b"));
    }
}
