package no.cyvirio.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app (MainActivity) and plays the web layer's part: posts to the bridge what
 * Capacitor's JavaScript posts, and reads every answer that the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingWebView.class, BridgeTest.NoServiceWorkers.class})
public abstract class BridgeTest {

    /** What Capacitor sends to the web layer, in order. */
    private static final List<String> sent = new ArrayList<>();

    protected ActivityController<MainActivity> app;
    protected Bridge bridge;
    private MessageHandler handler;
    private int callbackIds;
    private int read;

    @Before
    public void startApp() {
        sent.clear();
        PackageInfo webViewProvider = new PackageInfo();
        webViewProvider.packageName = "com.google.android.webview";
        webViewProvider.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewProvider);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    @After
    public void closeApp() {
        app.pause().stop().destroy();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Posts a call to RadioPlayer and returns its callback id. */
    protected String post(String method, String options) {
        String id = String.valueOf(++callbackIds);
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"RadioPlayer\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Posts a call and waits for its answer. */
    protected JSObject call(String method, String options) {
        String id = post(method, options);
        return await(answer -> id.equals(answer.getString("callbackId")), 20000);
    }

    /**
     * Lets the app run until it sends an answer that matches, within realMillis of real time, and
     * returns it. Each answer is read once.
     */
    protected JSObject await(Predicate<JSObject> match, long realMillis) {
        long deadline = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < deadline) {
            JSObject answer = next();
            if (answer == null) idle(10);
            else if (match.test(answer)) return answer;
        }
        throw new AssertionError("no answer came; sent: " + sent);
    }

    /** The next answer not read yet, or null. */
    protected JSObject next() {
        if (read == sent.size()) return null;
        String script = sent.get(read++);
        try {
            return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    /** Runs what the bridge's plugin thread has queued, then the main looper for millis of its time. */
    protected void idle(long millis) {
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's WebView, keeping every script the bridge runs in it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Stands in for the WebView provider's service worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
