/*
 * Drives the network, showOutputPicker and discoverBluos calls through the bridge. Each test sets
 * device state on Robolectric shadows, then asserts on the answer's data as JSON text. Service
 * discovery is played by hand: the test looks up the listeners the plugin registered with the NSD
 * shadow and calls their found, failed and resolved callbacks itself. It idles after each callback
 * so the plugin handles it.
 */
package no.cyvirio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;

/** network, showOutputPicker and discoverBluos, with Robolectric's shadows as the device and the network. */
public class DeviceJobsTest extends BridgeTest {

    private String data(String method, String options) {
        // Serialises the answer's data object, so assertions compare exact key order and values.
        return call(method, options).getJSObject("data").toString();
    }

    private String network(int transport) {
        ConnectivityManager cm = app.get().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Sets new capabilities each call, so transports from earlier calls do not add up.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return data("network", "{}");
    }

    @Test
    public void networkTellsConnectedAndWifiOrWired() {
        assertEquals("{\"connected\":true,\"wifi\":true}", network(NetworkCapabilities.TRANSPORT_WIFI));
        // Ethernet is expected to count as wifi; cellular is not.
        assertEquals("{\"connected\":true,\"wifi\":true}", network(NetworkCapabilities.TRANSPORT_ETHERNET));
        assertEquals("{\"connected\":true,\"wifi\":false}", network(NetworkCapabilities.TRANSPORT_CELLULAR));
        // With the default network inactive, the expected answer is neither connected nor wifi.
        shadowOf(app.get().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        assertEquals("{\"connected\":false,\"wifi\":false}", data("network", "{}"));
    }

    @Test
    public void outputPickerFallsBackToBluetoothSettings() {
        // Under Robolectric no output picker is shown, and the plugin is expected to open
        // Bluetooth settings instead.
        assertEquals("{\"shown\":false}", data("showOutputPicker", "{}"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
    }

    private ShadowNsdManager nsd() {
        return shadowOf(app.get().getSystemService(NsdManager.class));
    }

    private NsdServiceInfo found(String type, String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        // Calls the first discovery listener registered for this type, as the system would on
        // finding a service.
        nsd().getDiscoveryListeners(type).get(0).onServiceFound(info);
        idle(0);
        return info;
    }

    private void resolve(NsdServiceInfo found, String host, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(found.getServiceName());
        info.setHost(InetAddress.getByName(host));
        info.setPort(port);
        // The listener is looked up by the same info object that was delivered as found; the
        // resolved info is a fresh one holding name, host and port.
        nsd().getResolveListeners(found).get(0).onServiceResolved(info);
        idle(0);
    }

    @Test
    public void discoverBluosListsEachHostOnceKeepingPort11000() throws Exception {
        String id = post("discoverBluos", "{\"timeoutMs\":500}");
        idle(0);
        resolve(found("_musc._tcp.", "Stue"), "127.0.0.2", 11001);
        NsdServiceInfo failing = found("_musp._tcp.", "Gang");
        NsdServiceInfo kitchen = found("_musc._tcp.", "Kjøkken");
        // Kjøkken was found while Gang's resolve is still pending, so no resolve has started for
        // it yet.
        assertNull("one resolve at a time", nsd().getResolveListeners(kitchen));
        // Gang's failure is expected to drop Gang and let the next queued resolve start.
        nsd().getResolveListeners(failing).get(0).onResolveFailed(failing, NsdManager.FAILURE_INTERNAL_ERROR);
        idle(0);
        resolve(kitchen, "127.0.0.3", 11002);
        resolve(found("_musp._tcp.", "Kjøkken"), "127.0.0.3", 8080);
        resolve(found("_musp._tcp.", "Stue"), "127.0.0.2", 11000);
        resolve(found("_musc._tcp.", "Stue"), "127.0.0.2", 8080);

        // 500 ms is raised to 1500 ms, and the answer comes 800 ms after discovery stops
        idle(2299);
        assertNull(next());
        idle(1);
        JSObject answer = next();
        assertEquals(id, answer.getString("callbackId"));
        assertEquals("{\"players\":[{\"host\":\"127.0.0.2\",\"port\":11000,\"name\":\"Stue\"},"
            + "{\"host\":\"127.0.0.3\",\"port\":11002,\"name\":\"Kjøkken\"}]}", answer.getJSObject("data").toString());
    }

    @Test
    public void discoverBluosWaitsAtMost15000AndBy4000Millis() {
        // Both calls run at once: the unset timeout defaults to 4000 and answers at 4800 ms, while
        // 60000 is capped at 15000 and answers at 15800 ms.
        String longest = post("discoverBluos", "{\"timeoutMs\":60000}");
        String unset = post("discoverBluos", "{}");
        idle(4799);
        assertNull(next());
        idle(1);
        assertEquals(unset, next().getString("callbackId"));
        // Idles to 1 ms short of 15800, since 4800 ms of looper time are already spent.
        idle(15800 - 4800 - 1);
        assertNull(next());
        idle(1);
        assertEquals(longest, next().getString("callbackId"));
    }
}
