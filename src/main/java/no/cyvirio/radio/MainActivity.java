/*
 * Capacitor activity that registers RadioPlayerPlugin before super.onCreate, which builds the
 * bridge that must already know the plugin.
 */
package no.cyvirio.radio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RadioPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
