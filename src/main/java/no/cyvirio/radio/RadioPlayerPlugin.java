/*
 * Bridges a web layer to an Android media session. The play, pause, resume and stop calls each go
 * through a lazily built MediaController connected to PlaybackService, and player changes are
 * pushed back to listeners as "state" events. The controller and its pending future are shared
 * fields that are only touched on the main thread, and both are released when the plugin is
 * destroyed. Other calls open the system output picker, report connectivity, and browse the local
 * network over NSD for two fixed service types, resolving the services one at a time and returning
 * a list after a timeout.
 */
package no.cyvirio.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.mediarouter.app.SystemOutputSwitcherDialogController;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Bro mellom JavaScript og Android-spilleren; sender statusdata til web-laget.
 */
@CapacitorPlugin(name = "RadioPlayer")
public class RadioPlayerPlugin extends Plugin {

    /**
     * The DNS-SD service types browsed by discoverBluos; one discovery listener is created for
     * each entry.
     */
    private static final String[] BLUOS_TYPES = {"_musc._tcp.", "_musp._tcp."};

    /**
     * Non-null only after the future has completed and the player listener is attached, so later
     * calls run immediately.
     */
    private MediaController controller;

    /**
     * Calls made before the connection finishes share this one pending build. It is cleared on
     * failure, so the next call starts a new build.
     */
    private ListenableFuture<MediaController> controllerFuture;

    /**
     * Every controller access and every discovery state change is posted through this handler, so
     * they are all serialized on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Collapses each batch of player events into one of the four states sent to the web layer.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            // Skipped while an error is set, so the error event from onPlayerError is not followed
            // by an idle state for the same failure.
            if (player.getPlayerError() != null) return;
            String state;
            // The order of checks matters. For example, after stop() clears the items, the item
            // count is 0 and the result is idle rather than paused.
            if (player.isPlaying()) state = "playing";
            else if (player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady()) state = "buffering";
            else if (player.getMediaItemCount() > 0 && player.getPlaybackState() != Player.STATE_IDLE) state = "paused";
            else state = "idle";
            emit(state, null);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            emit("error", "Strømmen kunne ikke spilles (" + error.getErrorCodeName() + ")");
        }
    };

    /** Finn spilleren, start tjenesten hvis den ikke finnes, og reager på eventuelle feil. */
    private void withController(PluginCall call, Consumer<MediaController> action) {
        // Both the fast path and the connect path run on the main thread, so the controller fields
        // are never raced.
        main.post(() -> {
            if (controller != null) {
                run(call, action);
                return;
            }
            // Only the first waiting call builds a controller; later calls attach to the same
            // future.
            if (controllerFuture == null) {
                SessionToken token = new SessionToken(
                    getContext(),
                    new ComponentName(getContext(), PlaybackService.class));
                controllerFuture = new MediaController.Builder(getContext(), token).buildAsync();
            }
            // Each waiting call adds its own listener, and main::post runs it on the main thread.
            // The null check lets only the first listener attach the Player.Listener, so events
            // are not emitted twice.
            controllerFuture.addListener(() -> {
                try {
                    if (controller == null) {
                        controller = controllerFuture.get();
                        controller.addListener(listener);
                    }
                    run(call, action);
                } catch (Exception e) {
                    // Dropping the failed future lets the next call retry the connection.
                    controllerFuture = null;
                    call.reject("Avspilleren startet ikke", e);
                }
            }, main::post);
        });
    }

    /**
     * The call resolves only if the action completes; any exception rejects it with that
     * exception's message.
     */
    private void run(PluginCall call, Consumer<MediaController> action) {
        try {
            action.accept(controller);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    private void emit(String state, String message) {
        JSObject o = new JSObject();
        o.put("state", state);
        if (message != null) o.put("message", message);
        notifyListeners("state", o);
    }

    /** Start strømmen med tittel og valgfritt bilde for lås- og nedre skjerm. */
    @PluginMethod
    public void play(PluginCall call) {
        // Rejects before any controller work when the URL is absent or empty.
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Mangler adresse til strømmen");
            return;
        }
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
            .setTitle(call.getString("title", "Radio"))
            .setArtist("Norsk radio")
            .setIsPlayable(true);
        String artwork = call.getString("artwork");
        // Only values starting with "http" become artwork; any other string is silently ignored.
        if (artwork != null && artwork.startsWith("http")) {
            meta.setArtworkUri(Uri.parse(artwork));
        }
        MediaItem item = new MediaItem.Builder().setUri(url).setMediaMetadata(meta.build()).build();
        withController(call, c -> {
            // setMediaItem replaces the current item, so switching streams needs no prior stop.
            c.setMediaItem(item);
            c.prepare();
            c.play();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        withController(call, Player::pause);
    }

    @PluginMethod
    public void resume(PluginCall call) {
        withController(call, c -> {
            // Etter en tids pause kan strømmen være sluppet; hopp til direkteposisjon.
            if (c.getPlaybackState() == Player.STATE_IDLE) c.prepare();
            // For a live stream this jumps to the default position, so playback resumes from the
            // current broadcast rather than from the old buffered position.
            if (c.isCurrentMediaItemLive()) c.seekToDefaultPosition();
            c.play();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        withController(call, c -> {
            // Clearing the items makes the listener report idle instead of paused, because the
            // item count drops to 0.
            c.stop();
            c.clearMediaItems();
        });
    }

    /**
     * Åpne systemets utdataveksler for å velge høyttaler.
     */
    @PluginMethod
    public void showOutputPicker(PluginCall call) {
        // The dialog needs the activity and runs on the main thread.
        main.post(() -> {
            boolean shown = SystemOutputSwitcherDialogController.showDialog(getActivity());
            if (!shown) {
                // Faller utvalgsvinduet ut, åpnes Bluetooth-innstillingene i stedet.
                getActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
            JSObject o = new JSObject();
            o.put("shown", shown);
            // The call resolves in both cases, so shown=false tells the caller that the Bluetooth
            // settings were opened instead.
            call.resolve(o);
        });
    }

    /** Er enheten koblet til nett, og går forbindelsen over WiFi eller kablet nett? */
    @PluginMethod
    public void network(PluginCall call) {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        // When there is no active network, caps is null and both flags come out false.
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        JSObject o = new JSObject();
        o.put("connected", caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        // Ethernet also counts as "wifi" here. A cellular-only link gives connected=true and
        // wifi=false.
        o.put("wifi", caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
        call.resolve(o);
    }

    /** Finn BluOS-spillere i nettverket. */
    @PluginMethod
    public void discoverBluos(PluginCall call) {
        NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        // The timeout is clamped to 1500–15000 ms. For example, 500 becomes 1500, a missing value
        // gives 4000, and 60000 becomes 15000.
        int timeout = Math.max(1500, Math.min(15000, call.getInt("timeoutMs", 4000)));
        // Keyed by host address so each host appears once; insertion order sets the order of the
        // returned list.
        Map<String, JSObject> found = new LinkedHashMap<>();
        ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
        // Single-element arrays let the callbacks change this state. Every change happens inside
        // main-thread posts.
        boolean[] resolving = {false};
        NsdManager.DiscoveryListener[] listeners = new NsdManager.DiscoveryListener[BLUOS_TYPES.length];
        // Holder for resolveNext, so the resolve callbacks can call it again after it has been
        // assigned.
        Runnable[] nextTask = new Runnable[1];

        // Løser opp én tjeneste av gangen og henter så fram den neste fra køen.
        Runnable resolveNext = () -> {
            // Allows only one resolve at a time; services found meanwhile wait in the queue.
            if (resolving[0] || queue.isEmpty()) return;
            resolving[0] = true;
            nsd.resolveService(queue.poll(), new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    // A failed resolve still clears the flag and moves on, so one bad service
                    // cannot stall the queue.
                    main.post(() -> { resolving[0] = false; nextTask[0].run(); });
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    InetAddress host = info.getHost();
                    main.post(() -> {
                        if (host != null) {
                            String addr = host.getHostAddress();
                            JSObject old = found.get(addr);
                            // Samme vert kan dukke opp flere ganger; en oppføring med port 11000 foretrekkes.
                            if (old == null || old.getInteger("port", 0) != 11000 && info.getPort() == 11000) {
                                JSObject p = new JSObject();
                                p.put("host", addr);
                                p.put("port", info.getPort());
                                p.put("name", info.getServiceName());
                                found.put(addr, p);
                            }
                        }
                        resolving[0] = false;
                        nextTask[0].run();
                    });
                }
            });
        };
        nextTask[0] = resolveNext;

        for (int i = 0; i < BLUOS_TYPES.length; i++) {
            listeners[i] = new NsdManager.DiscoveryListener() {
                @Override public void onStartDiscoveryFailed(String type, int error) {}
                @Override public void onStopDiscoveryFailed(String type, int error) {}
                @Override public void onDiscoveryStarted(String type) {}
                @Override public void onDiscoveryStopped(String type) {}
                @Override public void onServiceLost(NsdServiceInfo info) {}

                @Override
                public void onServiceFound(NsdServiceInfo info) {
                    // Discovery callbacks arrive off the main thread; posting keeps the queue and
                    // the flag on one thread.
                    main.post(() -> { queue.add(info); nextTask[0].run(); });
                }
            };
            try {
                nsd.discoverServices(BLUOS_TYPES[i], NsdManager.PROTOCOL_DNS_SD, listeners[i]);
            } catch (Exception e) {
                // A listener that failed to start is nulled, so the stop loop skips it.
                listeners[i] = null;
            }
        }

        // After the timeout, discovery stops and the result is sent 800 ms later. Services
        // resolved after that point are not included in the result.
        main.postDelayed(() -> {
            for (NsdManager.DiscoveryListener l : listeners) {
                if (l != null) try { nsd.stopServiceDiscovery(l); } catch (Exception ignored) {}
            }
            // Kort ventetid etter stopp før resultatet sendes.
            main.postDelayed(() -> {
                JSArray players = new JSArray();
                for (JSObject p : found.values()) players.put(p);
                JSObject o = new JSObject();
                o.put("players", players);
                call.resolve(o);
            }, 800);
        }, timeout);
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the controller or the pending build, so the session connection does not outlive
        // the plugin.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        controller = null;
        controllerFuture = null;
        super.handleOnDestroy();
    }
}
