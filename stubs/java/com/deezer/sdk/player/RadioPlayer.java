/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 *
 * The stand-in is the device, so it makes no sound: "playing" walks the radio's track list in order
 * with a timer on the main looper, reporting each track, a position tick every second, each track's
 * end and the end of the list. The track list comes from the backend stand-in, whose base URL is the
 * system property deezer.stub.url (no fixed address; when it is not set, playRadio reports a request
 * exception):
 *   GET {deezer.stub.url}/radio/{id}/tracks  ->  200 with
 *   {"data":[{"title":"..","duration":<seconds>,"artist":{"name":".."},
 *             "album":{"title":"..","cover":"<image URL>"}}, ...]}
 */
package com.deezer.sdk.player;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.deezer.sdk.model.Album;
import com.deezer.sdk.model.Artist;
import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.player.event.OnPlayerProgressListener;
import com.deezer.sdk.player.event.PlayerState;
import com.deezer.sdk.player.event.RadioPlayerListener;
import com.deezer.sdk.player.exception.TooManyPlayersExceptions;
import com.deezer.sdk.player.networkcheck.NetworkStateChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays a Deezer radio: its track list, one track after the other. Use it on the main thread. */
public class RadioPlayer {
    /** System property holding the base URL of the service that serves the radios' track lists. */
    public static final String BASE_URL_PROPERTY = "deezer.stub.url";
    private static final long TICK_MS = 1000;
    private static final int TIMEOUT_MS = 15000;

    private final Application application;
    private final NetworkStateChecker networkStateChecker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RadioPlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    private final List<OnPlayerProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::advance;

    private PlayerState state = PlayerState.STARTED;
    private List<Track> tracks = new ArrayList<>();
    private int index;
    private long positionMs;
    /** Counts playRadio/stop calls: a track list that arrives for an older call is dropped. */
    private int request;

    /**
     * Never throws TooManyPlayersExceptions, although it declares it; the SDK's player throws it
     * when too many players exist at once.
     */
    public RadioPlayer(Application application, DeezerConnect connect, NetworkStateChecker networkStateChecker)
            throws TooManyPlayersExceptions, DeezerError {
        if (application == null || connect == null || networkStateChecker == null) {
            throw new DeezerError("RadioPlayer needs an application, a DeezerConnect and a network state checker");
        }
        this.application = application;
        this.networkStateChecker = networkStateChecker;
    }

    public void addPlayerListener(RadioPlayerListener listener) {
        playerListeners.add(listener);
    }

    public void addOnPlayerProgressListener(OnPlayerProgressListener listener) {
        progressListeners.add(listener);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** Fetches the radio's track list, then plays it from its first track. */
    public void playRadio(long radioId) {
        handler.removeCallbacks(tick);
        int thisRequest = ++request;
        tracks = new ArrayList<>();
        index = 0;
        positionMs = 0;
        state = PlayerState.WAITING_FOR_DATA;

        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.isEmpty()) {
            failLater(thisRequest, new DeezerError("No track list service: system property " + BASE_URL_PROPERTY + " is not set"), radioId);
            return;
        }
        if (!networkStateChecker.isNetworkAvailable(application)) {
            failLater(thisRequest, new DeezerError("No network connection"), radioId);
            return;
        }
        String url = baseUrl.replaceAll("/+$", "") + "/radio/" + radioId + "/tracks";
        new Thread(() -> {
            try {
                List<Track> list = parseTracks(get(url));
                handler.post(() -> startList(thisRequest, list));
            } catch (IOException | JSONException | DeezerError e) {
                failLater(thisRequest, e instanceof DeezerError ? e : new DeezerError("Track list request failed: " + url, e), radioId);
            }
        }, "deezer-radio-" + radioId).start();
    }

    /** Resumes a paused track, or starts the stopped track again from its beginning. */
    public void play() {
        if ((state == PlayerState.PAUSED || state == PlayerState.STOPPED) && index < tracks.size()) {
            state = PlayerState.PLAYING;
            schedule();
        }
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            handler.removeCallbacks(tick);
            state = PlayerState.PAUSED;
        }
    }

    /** Stops playback, or drops a track list still being fetched. */
    public void stop() {
        handler.removeCallbacks(tick);
        request++;
        positionMs = 0;
        state = tracks.isEmpty() ? PlayerState.STARTED : PlayerState.STOPPED;
    }

    private void startList(int forRequest, List<Track> list) {
        if (forRequest != request) {
            return;
        }
        tracks = list;
        index = 0;
        if (tracks.isEmpty()) {
            state = PlayerState.PLAYBACK_COMPLETED;
            for (RadioPlayerListener listener : playerListeners) {
                listener.onAllTracksEnded();
            }
        } else {
            startTrack();
        }
    }

    private void startTrack() {
        state = PlayerState.PLAYING;
        positionMs = 0;
        Track track = tracks.get(index);
        for (RadioPlayerListener listener : playerListeners) {
            listener.onPlayTrack(track);
        }
        reportProgress();
        // A listener may have paused or stopped the player meanwhile.
        if (state == PlayerState.PLAYING) {
            schedule();
        }
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    /** One second of the current track has played. */
    private void advance() {
        if (state != PlayerState.PLAYING) {
            return;
        }
        positionMs += TICK_MS;
        Track track = tracks.get(index);
        // A track ends by its declared length, not by audio. With a duration of 3, the ticks at
        // 1000 and 2000 ms are reported and the tick at 3000 ms ends the track. A duration of 0 or
        // less still plays for one tick of one second.
        if (positionMs < track.getDuration() * 1000) {
            reportProgress();
            schedule();
            return;
        }
        for (RadioPlayerListener listener : playerListeners) {
            listener.onTrackEnded(track);
        }
        if (state != PlayerState.PLAYING) {
            return;
        }
        index++;
        if (index < tracks.size()) {
            startTrack();
        } else {
            index = 0;
            positionMs = 0;
            state = PlayerState.PLAYBACK_COMPLETED;
            for (RadioPlayerListener listener : playerListeners) {
                listener.onAllTracksEnded();
            }
        }
    }

    private void reportProgress() {
        for (OnPlayerProgressListener listener : progressListeners) {
            listener.onPlayerProgress(positionMs);
        }
    }

    /** Reports a failed request on the main thread, unless a later playRadio/stop replaced it. */
    private void failLater(int forRequest, Exception e, long radioId) {
        handler.post(() -> {
            if (forRequest != request) {
                return;
            }
            state = PlayerState.STARTED;
            for (RadioPlayerListener listener : playerListeners) {
                listener.onRequestException(e, radioId);
            }
        });
    }

    private static String get(String url) throws IOException, DeezerError {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new DeezerError("Track list request answered HTTP " + code + ": " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static List<Track> parseTracks(String body) throws JSONException {
        JSONArray data = new JSONObject(body).getJSONArray("data");
        List<Track> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            JSONObject artist = item.optJSONObject("artist");
            JSONObject album = item.optJSONObject("album");
            list.add(new Track(
                    text(item, "title"),
                    item.optLong("duration", 0),
                    artist == null ? null : new Artist(text(artist, "name")),
                    album == null ? null : new Album(text(album, "title"), text(album, "cover"))));
        }
        return list;
    }

    /** The string under key, or null when it is absent or JSON null. */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }
}
