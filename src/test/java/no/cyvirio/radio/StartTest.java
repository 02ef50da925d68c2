/*
 * Checks that starting MainActivity puts RadioPlayer on the bridge, and that a call posted the way
 * the web layer posts it gets a successful answer tagged with the plugin's id.
 */
package no.cyvirio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import org.junit.Test;

/** The start: MainActivity brings the bridge up with RadioPlayer, and the web layer gets answers. */
public class StartTest extends BridgeTest {

    @Test
    public void startsWithRadioPlayerOnTheBridge() {
        assertNotNull(bridge.getPlugin("RadioPlayer"));
        JSObject answer = call("network", "{}");
        System.out.println("web layer got: window.Capacitor.fromNative(" + answer + ")");
        assertEquals(true, answer.getBool("success"));
        assertEquals("RadioPlayer", answer.getString("pluginId"));
    }
}
