/*
 * Media session service that builds one session around a new ExoPlayer in onCreate. It hands that
 * session to every controller that connects. onDestroy releases the player before the session that
 * wraps it.
 */
package no.cyvirio.radio;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Holder spilleren og mediesesjonen som RadioPlayerPlugin kobler seg til; gir kontroller på
 * låseskjerm og i varslingen.
 */
public class PlaybackService extends MediaSessionService {

    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSession.Builder(this, new ExoPlayer.Builder(this).build()).build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session, so the plugin and the system controls drive one
        // player.
        return session;
    }

    @Override
    public void onDestroy() {
        session.getPlayer().release();
        session.release();
        super.onDestroy();
    }
}
