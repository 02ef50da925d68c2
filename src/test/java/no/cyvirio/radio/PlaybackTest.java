/*
 * Serves an endless WAV stream from a local HTTP server and drives play, pause, resume and stop
 * through the bridge, waiting for matching "state" events. The state listener is registered in
 * setup, so every state event arrives as an answer carrying its callback id. awaitState skips
 * other answers until one with that id and the wanted state arrives. One test also connects a
 * MediaController to PlaybackService to read what the session publishes.
 */
package no.cyvirio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.net.Uri;

import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** play, pause, resume, stop and the "state" events, with a radio station served on 127.0.0.1. */
public class PlaybackTest extends BridgeTest {

    /**
     * Each request is served on its own thread, since a response keeps writing for up to a minute;
     * shutdownNow interrupts those threads at teardown.
     */
    private final ExecutorService streams = Executors.newCachedThreadPool();
    private HttpServer station;
    private String stateListener;
    private String url;

    @Before
    public void startStation() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when building url.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" answers every path, so any file name under it gets the same stream.
        station.createContext("/", exchange -> {
            // An endless 8 kHz 16-bit mono WAV stream, as a live station sends it, for at most a minute.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(-1)
                    .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
                    .putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1).array());
                // Writes zero-filled blocks with a 20 ms pause until a minute passes or a write or
                // sleep fails.
                for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                    out.write(new byte[4000]);
                }
            } catch (IOException | InterruptedException hungUp) {
                // the player or the test ended the stream
            }
        });
        station.setExecutor(streams);
        station.start();
        url = "http://127.0.0.1:" + station.getAddress().getPort() + "/p1.wav";
        // Registered after the server starts; the returned id marks every later state event.
        stateListener = post("addListener", "{\"eventName\":\"state\"}");
    }

    @After
    public void stopStation() {
        streams.shutdownNow();
        station.stop(0);
    }

    private JSObject awaitState(String state) {
        return await(answer -> stateListener.equals(answer.getString("callbackId"))
            && state.equals(answer.getJSObject("data").getString("state")));
    }

    private void callOk(String method, String options) {
        assertEquals(true, call(method, options).getBool("success"));
    }

    @Test
    public void playPauseResumeStop() {
        callOk("play", "{\"url\":\"" + url + "\",\"title\":\"P1\"}");
        awaitState("playing");
        callOk("pause", "{}");
        awaitState("paused");
        callOk("resume", "{}");
        awaitState("playing");
        callOk("stop", "{}");
        awaitState("idle");
    }

    @Test
    public void unreachableStreamGivesErrorThatStaysUntilResumed() throws IOException {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there when play connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        callOk("play", "{\"url\":\"http://127.0.0.1:" + closedPort + "/p1.wav\"}");
        // The play call itself succeeds; the failure arrives only as an error state event.
        assertEquals("Strømmen kunne ikke spilles (ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)",
            awaitState("error").getJSObject("data").getString("message"));
        idle(2000);
        // Reads everything sent during the 2000 ms; none of it may be a state event.
        for (JSObject later = next(); later != null; later = next()) {
            assertEquals("no state after the error", false, stateListener.equals(later.getString("callbackId")));
        }
        callOk("resume", "{}");
        // Resuming after the error is expected to end in error again, not in playing.
        awaitState("error");
    }

    @Test
    public void playWithoutUrlIsRejected() {
        JSObject answer = call("play", "{\"title\":\"P1\"}");
        assertEquals(false, answer.getBool("success"));
        assertEquals("Mangler adresse til strømmen", answer.getJSObject("error").getString("message"));
    }

    @Test
    public void lockScreenGetsTitleAndHttpArtwork() throws Exception {
        ListenableFuture<MediaController> future = new MediaController.Builder(app.get(),
            new SessionToken(app.get(), new ComponentName(app.get(), PlaybackService.class))).buildAsync();
        while (!future.isDone()) idle(10);
        MediaController lockScreen = future.get();
        String art = url.replace(".wav", ".png");
        callOk("play", "{\"url\":\"" + url + "\",\"title\":\"P1\",\"artwork\":\"" + art + "\"}");
        awaitState("playing");
        MediaMetadata shown = lockScreen.getCurrentMediaItem().mediaMetadata;
        assertEquals("P1", String.valueOf(shown.title));
        assertEquals(Uri.parse(art), shown.artworkUri);

        callOk("play", "{\"url\":\"" + url + "\",\"artwork\":\"content://p1.png\"}");
        awaitState("playing");
        shown = lockScreen.getCurrentMediaItem().mediaMetadata;
        // Released before the assertions so that a failing one does not leave the controller
        // connected.
        lockScreen.release();
        assertEquals("Radio", String.valueOf(shown.title));
        // Without a title the session shows "Radio", and a content: artwork URI is not passed on.
        assertNull(shown.artworkUri);
    }
}
