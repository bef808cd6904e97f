/*
 * Drives the RADIOS section of MainActivity end to end against TestBackend. setUp launches the
 * activity and waits for a fragment in the main container, and openRadio switches to RADIOS and
 * waits for a track title. Playback time is simulated by advancing the main Looper's clock, which
 * moves the seek bar and steps through the station's tracks. The RadioController singleton holds
 * the player and current track, so tests read state through it and call stop or onRequestException
 * on it directly. Notification id 1 carries the now-playing text and a tap intent back to
 * MainActivity.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.radio.RadioController;
import com.deezer.sdk.player.RadioPlayer;
import com.deezer.sdk.player.event.PlayerState;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** RADIOS plays the PARAMOUNT station (stubs/backend/data/radio/37695.json) over the Deezer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Kept so tests can drive lifecycle steps such as pause, resume and newIntent on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Any fragment will do; it shows the activity has finished start-up before displayView is
        // called.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) != null);
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    /** Opens RADIOS and waits for the first track's title. */
    private TextView openRadio() throws Exception {
        activity.displayView(MenuAdapter.MenuSection.RADIOS);
        // The view may exist before track data arrives, so the title must also be non-empty.
        TestBackend.waitFor(() -> activity.findViewById(R.id.title) != null && ((TextView) activity.findViewById(R.id.title)).length() > 0);
        return activity.findViewById(R.id.title);
    }

    private static void play(int seconds) {
        // idleFor advances the main looper's clock by the given time and runs everything due, so
        // play(5) stands for five seconds of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification notification() {
        // Returns null while the radio has no notification posted, as after pausing.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private int icon() {
        // getCreatedFromResId gives the drawable's resource id, so the icon can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void radioShowsTrackCoverNotificationAndProgressThenPausesAndStops() throws Exception {
        TextView title = openRadio();
        // The title shows the artist and the track in upper case on two lines.
        assertEquals("NORA VALE\nMIDNIGHT DRIVE", title.getText().toString());
        Spanned text = (Spanned) title.getText();
        RelativeSizeSpan[] sizes = text.getSpans(0, text.length(), RelativeSizeSpan.class);
        // "NORA VALE" has 9 characters, so the second size span starts at the newline at index 9
        // and runs to the end, shrinking the track line to 0.7.
        assertEquals(0.7f, sizes[1].getSizeChange(), 0);
        assertEquals(9, text.getSpanStart(sizes[1]));
        assertEquals(text.length(), text.getSpanEnd(sizes[1]));
        assertEquals(Color.WHITE, text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        ImageView cover = activity.findViewById(R.id.cover);
        TestBackend.waitFor(() -> cover.getDrawable() != null);

        Notification notification = notification();
        // The notification keeps the track title's case while the artist is upper case, joined by
        // a colon.
        assertEquals("NORA VALE: Midnight Drive", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("showAudioFrag", false));

        play(5);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Five simulated seconds give progress 5, so the seek bar counts whole seconds.
        assertEquals(5, seekBar.getProgress());
        activity.findViewById(R.id.play_pause_button).performClick();
        assertEquals(PlayerState.PAUSED, RadioController.getInstance().player.getPlayerState());
        assertEquals(R.drawable.ic_radio_play, icon());
        // Pausing removes notification 1 entirely; playing again posts it anew with the same text.
        assertNull(notification());
        activity.findViewById(R.id.play_pause_button).performClick();
        assertEquals(R.drawable.ic_radio_pause, icon());
        assertEquals("NORA VALE: Midnight Drive", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Events are counted first so the single event added by stop can be read at index events.
        int events = FirebaseAnalytics.getInstance(activity).getEvents().size();
        RadioController.getInstance().stop();
        assertEquals(PlayerState.STOPPED, RadioController.getInstance().player.getPlayerState());
        assertEquals(events + 1, FirebaseAnalytics.getInstance(activity).getEvents().size());
        // The analytics item id uses the artist's own case and a " : " separator, unlike the
        // notification text.
        assertEquals("Nora Vale : Midnight Drive", FirebaseAnalytics.getInstance(activity).getEvents().get(events).second.getString(FirebaseAnalytics.Param.ITEM_ID));
    }

    @Test
    public void resumeShowsThePlayerState() throws Exception {
        openRadio();
        RadioPlayer player = RadioController.getInstance().player;
        // A video screen stops the radio behind the fragment's back: on resume the icon shows play.
        RadioController.getInstance().stop();
        // A pause and resume cycle makes the fragment read the player state again, so the icon
        // must reflect the stop.
        controller.pause().resume();
        assertEquals(R.drawable.ic_radio_play, icon());
        // Tapping play starts the stopped track again; the notification opens RADIOS on the same player.
        activity.findViewById(R.id.play_pause_button).performClick();
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        controller.pause().resume();
        assertEquals(R.drawable.ic_radio_pause, icon());
        // newIntent hands the notification's tap intent to the running activity, and idle lets the
        // resulting fragment change run.
        controller.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks that the controller keeps the same player rather than creating a new
        // one.
        assertSame(player, RadioController.getInstance().player);
        assertEquals("NORA VALE\nMIDNIGHT DRIVE", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        play(2);   // the old fragment's end leaves the new one listening
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void tracksPlayOnInOrderAwayFromTheSectionWithoutCoverOrAlbum() throws Exception {
        TextView title = openRadio();
        ImageView cover = activity.findViewById(R.id.cover);
        TestBackend.waitFor(() -> cover.getDrawable() != null);
        Drawable first = cover.getDrawable();
        // 185 simulated seconds carry playback past the first track into the second, and the same
        // Drawable instance is still shown afterwards.
        play(185);
        assertEquals("THE KESTRELS\nBLUE SIGNAL", title.getText().toString());
        assertSame(first, cover.getDrawable());

        // The third track (no album) starts while another section is shown; back on RADIOS it shows without artist line.
        activity.displayView(MenuAdapter.MenuSection.PARAMOUNT_STORY);
        // A further 212 seconds reach the third track while another section is shown; currentTrack
        // is static on RadioController, so it can be read without a radio fragment.
        play(212);
        assertEquals("Open Road", RadioController.currentTrack.getTitle());
        activity.displayView(MenuAdapter.MenuSection.RADIOS);
        shadowOf(Looper.getMainLooper()).idle();
        // With no artist line the title begins with the newline alone.
        assertEquals("\nOPEN ROAD", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("SAM ORTEGA: Open Road", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The third track's analytics event is recorded even though it started away from RADIOS.
        assertTrue(FirebaseAnalytics.getInstance(activity).getEvents().stream().anyMatch(e -> "Sam Ortega : Open Road".equals(e.second.getString(FirebaseAnalytics.Param.ITEM_ID))));
    }

    /** Once RADIOS is left, the playing radio's progress and a failed request reach no destroyed fragment. */
    @Test
    public void leavingRadiosDropsTheFragmentAsListener() throws Exception {
        openRadio();
        activity.displayView(MenuAdapter.MenuSection.PARAMOUNT_STORY);
        play(3);
        // A request failure reported after RADIOS was left must show no toast and leave playback
        // running.
        RadioController.getInstance().onRequestException(new Exception("track list"), null);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(PlayerState.PLAYING, RadioController.getInstance().player.getPlayerState());
    }

    @Test
    public void stationThatCannotBeFetchedShowsRadioUnavailable() throws Exception {
        // The base URL is saved so the finally block can restore it for later tests.
        String url = System.getProperty(RadioPlayer.BASE_URL_PROPERTY);
        // Pointing the player at an address that cannot serve the station makes the fetch fail.
        System.setProperty(RadioPlayer.BASE_URL_PROPERTY, "https://localhost:1");
        try {
            activity.displayView(MenuAdapter.MenuSection.RADIOS);
            TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            System.setProperty(RadioPlayer.BASE_URL_PROPERTY, url);
        }
        assertEquals(activity.getString(R.string.radio_unavailable), ShadowToast.getTextOfLatestToast());
        // The player stays STARTED and never reaches PLAYING, because no station data arrived.
        assertEquals(PlayerState.STARTED, RadioController.getInstance().player.getPlayerState());
    }
}
