/*
 * Owns the single Deezer RadioPlayer for the process and relays its events to one RadioListener.
 * getInstance creates the controller lazily; initialize builds the connection and player once,
 * after which playStation and stop drive it. Player callbacks pass track changes, progress and
 * errors to the listener when one is set. They also record the playing track in the static
 * currentTrack, and play and stop are logged to analytics.
 */
package com.dalravan.paramount.radio;

import android.app.Activity;

import com.deezer.sdk.model.PlayableEntity;
import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.player.RadioPlayer;
import com.deezer.sdk.player.event.OnPlayerProgressListener;
import com.deezer.sdk.player.event.RadioPlayerListener;
import com.deezer.sdk.player.exception.TooManyPlayersExceptions;
import com.deezer.sdk.player.networkcheck.WifiAndMobileNetworkStateChecker;
import com.dalravan.smv_lib.analytics.SmvAnalytics;

public class RadioController implements RadioPlayerListener, OnPlayerProgressListener {
    private static RadioController instance;
    private DeezerConnect connect;
    String appId = "YOUR_DEEZER_APP_ID";
    /**
     * Stays null until initialize succeeds, and remains null if building the player throws.
     */
    public RadioPlayer player;

    /**
     * Holds at most one listener; each setListener call replaces the previous one.
     */
    RadioListener listener;

    public interface RadioListener {
        void onTrackChanged(Track track);
        void onProgress(long progress);
        void onError();
    }

    private RadioController() {

    }

    public void setListener(RadioListener listener) {
        this.listener = listener;
    }

    /** Clears the listener only if it is still this one: a newer fragment may have replaced it. */
    public void removeListener(RadioListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Static and never cleared here, so after stop it still names the last track for the stop
     * event.
     */
    public static Track currentTrack;

    /**
     * synchronized guards only the lazy creation; the other methods are not synchronized.
     */
    public static synchronized RadioController getInstance() {

        if (instance == null) {
            instance = new RadioController();
        }
        return instance;
    }

    /**
     * Runs its body once per process. connect is set before the player is built, so a failed
     * player creation is not retried on later calls. Errors reach the listener only if one is
     * already set, and RadioPlayerFragment sets it after calling initialize.
     */
    public void initialize(Activity activity) {
        if (connect == null) {
            connect = new DeezerConnect(activity, appId);
            try {
                player = new RadioPlayer(activity.getApplication(), connect, new WifiAndMobileNetworkStateChecker());
                player.addPlayerListener(this);
                player.addOnPlayerProgressListener(this);
            } catch (TooManyPlayersExceptions e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError();
                }
            } catch (DeezerError deezerError) {
                deezerError.printStackTrace();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }

    @Override
    public void onAllTracksEnded() {

    }

    @Override
    public void onTrackEnded(PlayableEntity playableEntity) {

    }

    @Override
    public void onPlayTrack(PlayableEntity playableEntity) {
        // The listener is notified before currentTrack is updated, so during onTrackChanged
        // currentTrack still holds the previous track.
        if (listener != null) {
            listener.onTrackChanged((Track) playableEntity);
        }
        currentTrack = (Track)playableEntity;
        // Logged here, so tracks that start while no fragment listens are logged too.
        SmvAnalytics.Companion.getInstance().logEvent("radio", "play", currentTrack.getArtist().getName() + " : " + currentTrack.getTitle());
    }

    @Override
    public void onPlayerProgress(long l) {
        if (listener != null) {
            listener.onProgress(l);
        }
    }

    @Override
    public void onRequestException(Exception e, Object o) {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onTooManySkipsException() {
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Uses player directly, so it needs a successful initialize first.
     */
    public void playStation(int id) {
        player.playRadio(id);
    }

    public void stop() {
        if (player != null) {
            player.stop();
            if (currentTrack != null) {
                SmvAnalytics.Companion.getInstance().logEvent("radio", "stop", currentTrack.getArtist().getName() + " : " + currentTrack.getTitle());
            }
        }
    }
}
