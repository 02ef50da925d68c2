/*
 * Base for the bridge tests: each test starts MainActivity under Robolectric, posts calls to the
 * bridge's message handler as JSON, and reads answers from the scripts the WebView is asked to
 * evaluate. The recording shadow fills a static list, and a read index walks it, so each answer is
 * consumed once and in order. Time moves only through idle, which drains the plugin thread and
 * then the main looper. await keeps idling until a wanted answer appears.
 */
package no.cyvirio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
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
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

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

/** Starts the app and plays the web layer's part: posts what Capacitor's JavaScript posts, reads all answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingWebView.class, BridgeTest.NoServiceWorkers.class})
public abstract class BridgeTest {

    // Static because Robolectric creates the shadow, which has no reference to the test; cleared
    // at each start so no test sees earlier answers.
    private static final List<String> sent = new ArrayList<>();

    protected ActivityController<MainActivity> app;
    protected Bridge bridge;
    private MessageHandler handler;
    // Last callback id used; post pre-increments, so ids start at "1".
    private int callbackIds;
    // Index of the first entry in sent that next has not yet returned.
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
        // The object the web side calls as androidBridge; posting to it is what Capacitor's
        // JavaScript does.
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    @After
    public void closeApp() {
        app.pause().stop().destroy();
        // Runs main-looper work that the teardown queued, giving it 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Posts a call to RadioPlayer; returns its callback id. */
    protected String post(String method, String options) {
        String id = String.valueOf(++callbackIds);
        // Options are spliced in as raw text, so callers must pass a JSON object literal such as
        // "{}".
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"RadioPlayer\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    protected JSObject call(String method, String options) {
        String id = post(method, options);
        // Answers with other ids that are read on the way are consumed and lost.
        return await(answer -> id.equals(answer.getString("callbackId")));
    }

    /** Runs the app for up to 20 s of real time until an answer not read yet matches. */
    protected JSObject await(Predicate<JSObject> match) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            JSObject answer = next();
            // With nothing unread, this advances 10 ms of looper time and looks again; real time
            // bounds the loop, not looper time.
            if (answer == null) idle(10);
            else if (match.test(answer)) return answer;
        }
        throw new AssertionError("no such answer in " + sent);
    }

    /** The next answer not read yet, or null. */
    protected JSObject next() {
        if (read == sent.size()) return null;
        String script = sent.get(read++);
        try {
            // Takes the text between the script's first '(' and last ')', which is the JSON
            // argument of the call it wraps.
            return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        } catch (org.json.JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    /** Lets the bridge's plugin thread finish what it has, then runs the main looper for millis of its time. */
    protected void idle(long millis) {
        Semaphore done = new Semaphore(0);
        bridge.execute(done::release);
        // The plugin thread runs its tasks in turn, so once this one has run, everything queued
        // before it has too.
        done.acquireUninterruptibly();
        // With 0 millis this runs only what is already due, without moving the clock.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script instead of running it; the callback is never invoked.
            sent.add(script);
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
