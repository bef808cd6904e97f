/*
 * Plays podcasts end to end through MainActivity's two lists, ExoPlayerActivtiy and
 * ExoPlayerService, and checks the service's player queue, notification, audio focus handling,
 * saved progress and local broadcasts. setUp starts TestBackend and registers a local receiver
 * that records every "play", "pause" and "close" action in broadcasts, so tests can assert what
 * the service announced. The podcasts and playing helpers build a known starting state: a Room row
 * plus a WAV file on disk. Tests then reach into the service through its binder (player), its last
 * foreground notification (saved, title) and the main looper's queue (tickDelay).
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.download.MediaDownloader;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.model.Media;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.room.SmvRoomDatabase;
import com.dalravan.paramount.services.ExoPlayerService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;


/** Podcasts played through ExoPlayerActivtiy and ExoPlayerService, their notification, progress and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlaybackTest {
    /**
     * The tests expect the video list to hold the episodes behind AFTER1 (an .m3u8 link) and
     * AFTER2 (an .mp4 link). The _DDL link is the download link, from which MediaDownloader
     * derives the local file name. STORY2 holds a percent-encoded space, so later checks show the
     * link is kept exactly as given.
     */
    private static final String AFTER1 = "https://content.streamco.example/clients/paramount/vod/after-1.m3u8";
    private static final String AFTER2 = "https://content.streamco.example/clients/paramount/vod/after-2.mp4";
    private static final String AFTER1_DDL = "https://api.media-app.example/v2/client/YOUR_APP_KEY/video/after-1/ddl";
    private static final String STORY1 = "https://podcast.stream-host.example/videos/mp4/story-1.mp3";
    private static final String STORY2 = "https://podcast.stream-host.example/videos/mp4/story%202.mp3";

    private Application app;
    /**
     * Controller of the MainActivity built by podcasts, kept so a test can pause, stop and restart
     * that same activity.
     */
    private ActivityController<MainActivity> started;
    /**
     * Never cleared during a test, so a contains check means "announced at any time since setUp",
     * not "announced last".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // Registered on the application context for the whole test, so broadcasts sent while no
        // activity listens are still recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter() {{ addAction("play"); addAction("pause"); addAction("close"); }});
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    @Test
    public void videoListPlaysFromTheTappedEpisodeInThePlayerActivity() throws Exception {
        // After 1 is seeded as already downloaded (state 1) with 40 % progress, so the player must
        // start from the local file at the saved position.
        MainActivity main = podcasts(new Media("After 1", "", 1, "video", "m3u8", 40, "", 1, AFTER1_DDL, AFTER1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_bottom_bar).getVisibility());
        // Adapter position 1, because position 0 of the podcast list is its header.
        tap(main.findViewById(R.id.podcastRecyclerView), 1);
        TestBackend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Starting the player activity hides MainActivity's bottom bar.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_bottom_bar).getVisibility());

        ExoPlayerActivtiy activity = Robolectric.buildActivity(ExoPlayerActivtiy.class, intent).setup().get();
        ExoPlayerService service = main.getExoPlayerService();
        SimpleExoPlayer player = player(service);
        assertEquals(player, ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer());
        // Advances the clock until the player reports it is playing.
        TestBackend.runClock(player::isPlaying);
        assertEquals(2, player.getMediaItemCount());
        // The tapped episode plays from the file named after its download link; the next one
        // streams from its link.
        assertEquals(local(AFTER1_DDL, "video").getPath(), uri(player, 0));
        assertEquals(AFTER2, uri(player, 1));
        // 40 % of the 5 s WAV is 2000 ms. The upper bound allows for the clock that runClock
        // advanced before this check.
        assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 3000);   // resumed at the stored 40 % of 5 s
        assertEquals("AFTER 1", title(service));
        // Saved progress is keyed by link and must grow past the seeded 40 while playback runs.
        TestBackend.runClock(() -> progress(AFTER1) > 40);
        // The analytics event's label is "(id) title", with 1 as this episode's id.
        assertTrue(logged("podcaststream-after", "(1) After 1"));
        assertFalse(broadcasts.contains("play"));   // only audio announces play

        // saved(service, 1) is the stop action's intent, so feeding it to onStartCommand does what
        // tapping stop in the notification does.
        service.onStartCommand(saved(service, 1), 0, 1);   // the notification's stop
        TestBackend.waitFor(activity::isFinishing);
        // The close broadcast is what ends the player activity, and the service leaves the
        // foreground with it.
        assertTrue(broadcasts.contains("close"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void audioListPlaysInTheServiceWithItsTitleInTheBottomBar() throws Exception {
        // Audio episodes start no activity: the service plays them directly and MainActivity shows
        // the title in its bottom bar.
        MainActivity main = podcasts(new Media("Story 1", "", 1, "audio", "mp3", 40, "", 11, STORY1, STORY1));
        tap(main.findViewById(R.id.audioRecyclerView), 1);
        ExoPlayerService service = main.getExoPlayerService();
        SimpleExoPlayer player = player(service);
        TestBackend.runClock(player::isPlaying);
        assertEquals(local(STORY1, "audio").getPath(), uri(player, 0));
        assertEquals(STORY2, uri(player, 1));
        assertTrue(broadcasts.contains("play"));
        assertEquals("STORY 1", text(main, R.id.activity_main_audio_title));
        assertEquals("STORY 1", title(service));
        TestBackend.runClock(() -> progress(STORY1) > 40);
        assertTrue(logged("podcaststream-paramount-stories", "(11) Story 1"));
    }

    @Test
    public void audioAfterAVideoPodcastShowsTheBottomBarWithItsTitle() throws Exception {
        MainActivity main = podcasts(new Media("Story 1", "", 1, "audio", "mp3", 0, "", 11, STORY1, STORY1));
        // Row 1 of the video list starts the player activity, which hides the bottom bar.
        tap(main.findViewById(R.id.podcastRecyclerView), 1);   // a video podcast: the bar hides
        TestBackend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // MainActivity is paused and stopped as it would be behind the player activity, which is
        // then left with back.
        started.pause().stop();
        Robolectric.buildActivity(ExoPlayerActivtiy.class, shadowOf(main).getNextStartedActivity()).setup().get().onBackPressed();
        // MainActivity's connection is still bound: Android delivers no second onServiceConnected (Robolectric would)
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ExoPlayerService.class));
        started.restart().resume();
        // On its return, MainActivity keeps the bar hidden until audio plays.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_bottom_bar).getVisibility());
        tap(main.findViewById(R.id.audioRecyclerView), 1);
        TestBackend.waitFor(() -> main.findViewById(R.id.activity_main_bottom_bar).getVisibility() == View.VISIBLE
                && text(main, R.id.activity_main_audio_title).equals("STORY 1"));
    }

    @Test
    public void pauseFromTheServiceHidesThePlayerSpinner() throws Exception {
        // Nothing is downloaded, so the tapped episode can only stream.
        MainActivity main = podcasts(null);
        tap(main.findViewById(R.id.podcastRecyclerView), 1);
        TestBackend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        TestBackend.offline(() -> {   // the stream does not come: the spinner turns
            ExoPlayerActivtiy activity = Robolectric.buildActivity(ExoPlayerActivtiy.class, shadowOf(main).getNextStartedActivity()).setup().get();
            View spinner = activity.findViewById(R.id.spinner);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            // A pause from the notification must clear the buffering spinner even though the
            // stream never arrived.
            main.getExoPlayerService().onStartCommand(new Intent(ExoPlayerService.Companion.getActionPause()), 0, 1);   // the notification's pause
            TestBackend.waitFor(() -> spinner.getVisibility() == View.GONE);
        });
    }

    @Test
    public void offlineOnlyADownloadedEpisodePlays() throws Exception {
        MainActivity main = podcasts(new Media("Story 1", "", 1, "audio", "mp3", 0, "", 11, STORY1, STORY1));
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView list = main.findViewById(R.id.audioRecyclerView);
        SimpleExoPlayer player = player(main.getExoPlayerService());
        // Story 2 has no local file: offline it is refused with the connection snackbar and
        // nothing reaches the player.
        tap(list, 2);   // Story 2, not downloaded
        TestBackend.waitFor(() -> main.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text) != null);
        assertEquals("Vérifiez votre connexion et réessayez.", text(main, com.androidadvance.topsnackbar.R.id.snackbar_text));
        assertEquals(0, player.getMediaItemCount());
        // Story 1 has its file, so it plays offline and its whole list is queued (two items).
        tap(list, 1);   // Story 1, downloaded
        TestBackend.waitFor(() -> player.getMediaItemCount() == 2 && player.getPlayWhenReady());
    }

    @Test
    public void sourceChoiceHlsForM3u8ProgressiveOtherwise() throws Exception {
        MainActivity main = podcasts(null);
        // The rows as fetched are fed to loadMedias directly, which bypasses the list taps.
        List<Media> stored = db(() -> SmvRoomDatabase.getInstance(app).getMediaDao().getVideoMedia());   // After 1, After 2 as fetched
        ExoPlayerService service = main.getExoPlayerService();   // a download still running (2) streams too
        service.loadMedias(new ArrayList<>(List.of(stored.get(0), stored.get(1), new Media("Running", "", 2, "video", "mp4", 0, "", 4, AFTER1_DDL, AFTER2))));
        SimpleExoPlayer player = player(service);
        // Expected per item: item 0 has an .m3u8 link and gets the HLS MIME type; the mp4 link and
        // the running download get no MIME type and are played as progressive streams.
        String[] uris = {AFTER1, AFTER2, AFTER2};
        String[] types = {"application/x-mpegURL", null, null};
        for (int i = 0; i < 3; i++) {
            assertEquals(uris[i], uri(player, i));
            assertEquals(types[i], player.getMediaItemAt(i).playbackProperties.mimeType);
        }
    }

    @Test
    public void startCommandsFromTheNotification() throws Exception {
        ExoPlayerService service = playing();
        SimpleExoPlayer player = player(service);
        // While playing, action 0 of the notification is pause; idling the main looper lets the
        // pause and its broadcast run.
        service.onStartCommand(saved(service, 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
        assertTrue(broadcasts.contains("pause"));
        // The notification was rebuilt on pause, so action 0 now carries ACTION_PLAY.
        Intent play = saved(service, 0);
        assertEquals(ExoPlayerService.Companion.getActionPlay(), play.getAction());
        service.onStartCommand(play, 0, 1);
        // Robolectric's MediaSession is inert: hand the transport call to the session callback as Android does
        ((MediaSessionCompat.Callback) ReflectionHelpers.getField(service, "mediasSessionCallback")).onPlay();
        assertTrue(player.getPlayWhenReady());
        assertTrue(broadcasts.contains("play"));
        player.seekTo(3000);
        // ACTION_RESTART seeks back to the start: 3000 ms becomes 0.
        service.onStartCommand(new Intent("com.dalravan.paramount.services.ACTION_RESTART"), 0, 1);
        assertEquals(0, player.getCurrentPosition());
        refuseFocus();
        service.onStartCommand(play, 0, 1);   // focus refused: stops, whatever the command
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(broadcasts.contains("close"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void focusChangesPauseDuckAndResume() throws Exception {
        ExoPlayerService service = playing();
        SimpleExoPlayer player = player(service);
        // Ducking lowers the volume to 0.1 but keeps playing; regaining focus restores 0.8.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getVolume(), 0);
        assertTrue(player.getPlayWhenReady());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, player.getVolume(), 0);
        // A transient loss pauses; a later GAIN resumes that pause.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayWhenReady());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);   // paused: no ducking
        assertEquals(0.8f, player.getVolume(), 0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.getPlayWhenReady());
        // A permanent loss pauses.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.getPlayWhenReady());

        // Refused focus before the service is created still leaves it with a player, one that is
        // idle.
        refuseFocus();
        ExoPlayerService refused = Robolectric.setupService(ExoPlayerService.class);
        assertEquals(Player.STATE_IDLE, player(refused).getPlaybackState());   // no focus yet, a player all the same
    }

    @Test
    public void progressIsSavedAndTheNextTickFollowsTheWholeSecond() throws Exception {
        ExoPlayerService service = playing();
        SimpleExoPlayer player = player(service);
        // Paused at 3450 ms, the next tick comes after 550 ms, at the 4000 ms mark. The saved
        // progress is 3450 of 5000 ms, which is 69 %.
        assertEquals(550, nextTick(service, player, 3450));
        TestBackend.waitFor(() -> progress("story") == 69);
        // At 3900 ms the next second is 100 ms away, under 200, so the tick moves to 5000 ms: 1100
        // ms.
        assertEquals(1100, nextTick(service, player, 3900));   // 100 ms is under 200: one more second
        player.setPlayWhenReady(false);
        service.updateProgressBar();
        // Paused but not idle: the loop retries after a flat 1000 ms.
        assertEquals(1000, tickDelay(service));
        player.stop();
        service.updateProgressBar();
        assertEquals(-1, tickDelay(service));   // idle: the loop ends
    }

    @Test
    public void playerActivityOwnPlayerSystemUiOrientationAndBackPress() throws Exception {
        // A live intent with a data URI makes the activity build and own its player, not borrow
        // the service's.
        Intent live = new Intent(app, ExoPlayerActivtiy.class).putExtra("isLive", true).setData(Uri.parse(AFTER1));
        ActivityController<ExoPlayerActivtiy> controller = Robolectric.buildActivity(ExoPlayerActivtiy.class, live).setup();
        View decor = controller.get().getWindow().getDecorView();
        PlayerView view = controller.get().findViewById(R.id.playerView);
        SimpleExoPlayer first = (SimpleExoPlayer) view.getPlayer();
        view.showController();   // controls shown: fullscreen, navigation bar back
        // Shown controls keep fullscreen and bring the navigation bar back; hidden controls hide
        // the navigation bar again.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        view.hideController();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        controller.pause();
        // Pausing asks for sensor portrait; resuming asks for sensor landscape again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller.get().getRequestedOrientation());
        controller.stop();
        // Waits up to 5 s for the playback thread to end, which happens once the player is
        // released on stop.
        first.getPlaybackLooper().getThread().join(5000);
        assertFalse(first.getPlaybackLooper().getThread().isAlive());   // released on stop
        controller.restart().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        // A new player is built on restart, and its single item is loaded once it is idle.
        assertNotSame(first, view.getPlayer());
        TestBackend.waitFor(() -> view.getPlayer().getMediaItemCount() == 1);   // loaded on the idle state
        assertEquals(AFTER1, uri(view.getPlayer(), 0));

        ExoPlayerService service = playing();   // already playing: the podcast player keeps it
        // Binding to ExoPlayerService from the activity now returns this playing service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));
        // The "Other" playlist is ignored because the service is already playing: its queue keeps
        // story.wav alone.
        Intent podcast = new Intent(app, ExoPlayerActivtiy.class).putExtra("isPodcast", true)
                .putParcelableArrayListExtra("video_playlist", new ArrayList<>(List.of(new Media("Other", "", 0, "video", "mp4", 0, "", 2, "", AFTER2))));
        ExoPlayerActivtiy activity = Robolectric.buildActivity(ExoPlayerActivtiy.class, podcast).setup().get();
        TestBackend.waitFor(() -> ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer() == player(service));
        assertEquals(1, player(service).getMediaItemCount());
        assertTrue(uri(player(service), 0).endsWith("story.wav"));
        // Back finishes the activity, stops the service's player, sends close and unbinds exactly
        // one connection.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Player.STATE_IDLE, player(service).getPlaybackState());
        assertTrue(broadcasts.contains("close"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void delayedFocusAtCreateMakesThePlayerAndItsGrantPlaysNothing() throws Exception {
        // A delayed focus answer at service creation still builds the player.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        ExoPlayerService service = Robolectric.setupService(ExoPlayerService.class);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);   // granted before any episode is loaded
        // A focus grant with nothing loaded must not turn on playWhenReady.
        assertFalse(player(service).getPlayWhenReady());
    }

    @Test
    public void transientLossPausesWithoutAskingForTheFocusAgain() throws Exception {
        ExoPlayerService service = playing();
        // Any new focus request would now fail and stop playback. A paused player still READY, and
        // no close broadcast, show that the pause did not ask for focus again.
        refuseFocus();   // the other app holds it
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player(service).getPlayWhenReady());
        assertEquals(Player.STATE_READY, player(service).getPlaybackState());
        assertFalse(broadcasts.contains("close"));
    }

    @Test
    public void destroyReleasesThePlayerAndTheSession() throws Exception {
        ExoPlayerService service = playing();
        SimpleExoPlayer player = player(service);
        // The session's inner implementation is taken before destroy so its mDestroyed flag can be
        // read afterwards.
        Object session = ReflectionHelpers.getField(service.getMediaSession(), "mImpl");
        service.onDestroy();
        // Waits up to 5 s for the playback thread, which ends once onDestroy releases the player.
        player.getPlaybackLooper().getThread().join(5000);
        assertFalse(player.getPlaybackLooper().getThread().isAlive());
        assertTrue(ReflectionHelpers.<Boolean>getField(session, "mDestroyed"));
    }

    /** MainActivity on PODCASTS with both lists shown; the given episode was downloaded earlier (row and file). */
    private MainActivity podcasts(Media downloaded) throws Exception {
        // With null, nothing is seeded and every episode streams.
        if (downloaded != null) {
            db(() -> { SmvRoomDatabase.getInstance(app).getMediaDao().insertMedia(List.of(downloaded)); return 0; });
            // The WAV goes to the name MediaDownloader derives from the download link, so the
            // player finds a local copy.
            wav(local(downloaded.getDownloadLink(), downloaded.getType()));
        }
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        // Waits for both the first section and the bound service, since the tests read the service
        // right after.
        TestBackend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment
                && main.getExoPlayerService() != null);
        main.displayView(MenuAdapter.MenuSection.PODCASTS);
        // Three rows per list on a phone: a header and two episodes.
        TestBackend.waitFor(() -> count(main, R.id.podcastRecyclerView) == 3 && count(main, R.id.audioRecyclerView) == 3);
        return main;
    }

    private static int count(MainActivity main, int list) {
        RecyclerView view = main.findViewById(list);
        // 0 while the list is not yet in the view tree, so waitFor keeps polling instead of
        // failing.
        return view == null ? 0 : view.getAdapter().getItemCount();
    }

    /** A service playing a 5 s downloaded audio file (stored in Room as "story"). */
    private ExoPlayerService playing() throws Exception {
        // A real 5 s file in the files folder, whose path the seeded row points at.
        File file = new File(app.getFilesDir(), "story.wav");
        wav(file);
        // Link and download link are both "story", which is the key progress("story") reads back.
        Media story = new Media("Story", "", 1, "audio", "mp3", 0, file.getPath(), 1, "story", "story");
        db(() -> { SmvRoomDatabase.getInstance(app).getMediaDao().insertMedia(List.of(story)); return 0; });
        ExoPlayerService service = Robolectric.setupService(ExoPlayerService.class);
        service.loadMedias(new ArrayList<>(List.of(story)));
        player(service).setPlayWhenReady(false);   // ready first, then played: the short file does not end between two looks
        TestBackend.runClock(() -> player(service).getPlaybackState() == Player.STATE_READY);
        // Starts playback once READY, and asserts the service is playing before any test relies on
        // it.
        service.play();
        assertTrue(player(service).isPlaying());
        return service;
    }

    private static void tap(RecyclerView list, int row) {
        // A zero-spec measure and a 1080 by 1920 layout create the row holders, so
        // findViewHolderForAdapterPosition can return the row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.podcastPlayButton).performClick();
    }

    /** Seeks while paused, then plays: the service's progress update queues its next tick. */
    private static long nextTick(ExoPlayerService service, SimpleExoPlayer player, long position) throws Exception {
        player.setPlayWhenReady(false);
        player.seekTo(position);
        // Waits for READY after the seek, so the tick queued on play is computed from the new
        // position.
        TestBackend.runClock(() -> player.getPlaybackState() == Player.STATE_READY);
        player.setPlayWhenReady(true);
        return tickDelay(service);
    }

    private static long tickDelay(ExoPlayerService service) throws Exception {
        // Reads the service's runnable and walks the main looper's pending messages through their
        // next links.
        Object tick = ReflectionHelpers.getField(service, "updateProgressRunnable");
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getCallback() == tick) {
                // Delay from now until the queued tick runs; -1 when no tick is pending.
                return message.getWhen() - SystemClock.uptimeMillis();
            }
        }
        return -1;
    }

    private void refuseFocus() {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    }

    private static SimpleExoPlayer player(ExoPlayerService service) {
        // The player is read through the binder that onBind returns.
        return ((ExoPlayerService.VideoServiceBinder) service.onBind(null)).getPlayer();
    }

    /** The intent of the notification's action: 0 play or pause, 1 stop. */
    private static Intent saved(ExoPlayerService service, int action) {
        // Reads the intent held in the pending intent of the last foreground notification's
        // action.
        return shadowOf(shadowOf(service).getLastForegroundNotification().actions[action].actionIntent).getSavedIntent();
    }

    private static String title(ExoPlayerService service) {
        // The title shown in the last foreground notification.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String uri(Player player, int item) {
        return player.getMediaItemAt(item).playbackProperties.uri.toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static <T> T db(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();   // Room refuses the main thread
    }

    private int progress(String link) {
        try {
            return db(() -> SmvRoomDatabase.getInstance(app).getMediaDao().getProgress(link));
        } catch (Exception e) {
            // Checked failures become an AssertionError, so the method can run inside waitFor
            // lambdas.
            throw new AssertionError(e);
        }
    }

    /** The play event as the Google Analytics stand-in received it. */
    private boolean logged(String category, String label) {
        // Only the last tracker's hits are searched; "&ec" and "&el" are the event category and
        // label keys.
        List<Tracker> trackers = GoogleAnalytics.getInstance(app).getTrackers();
        return trackers.get(trackers.size() - 1).getHits().stream().anyMatch(h -> category.equals(h.get("&ec")) && label.equals(h.get("&el")));
    }

    private File local(String downloadLink, String type) {
        // The local file path MediaDownloader derives, under the app's files folder.
        return new File(app.getFilesDir(), MediaDownloader.Companion.localFileName(downloadLink, type));
    }

    /** 5 s of 8 kHz mono silence as WAV, a file ExoPlayer's extractors read. */
    private static void wav(File file) throws Exception {
        // 8000 samples per second × 2 bytes × 5 s = 80000 data bytes.
        int size = 80000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: RIFF size 36 plus data, fmt chunk of 16 bytes, PCM format 1, one
        // channel, 8000 Hz, 16000 bytes per second, block align 2, 16 bits, then the data chunk
        // size.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }

    @Test
    public void playerActivityClosedByTheServiceLetsGoOfItsPlayer() throws Exception {
        ExoPlayerService service = playing();
        // Binding from the activity returns this playing service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));
        Intent podcast = new Intent(app, ExoPlayerActivtiy.class).putExtra("isPodcast", true)
                .putParcelableArrayListExtra("video_playlist", new ArrayList<>(List.of(new Media("Other", "", 0, "video", "mp4", 0, "", 2, "", AFTER2))));
        ActivityController<ExoPlayerActivtiy> controller = Robolectric.buildActivity(ExoPlayerActivtiy.class, podcast).setup();
        TestBackend.waitFor(() -> ((PlayerView) controller.get().findViewById(R.id.playerView)).getPlayer() == player(service));
        service.stop();   // the notification's stop: the close broadcast finishes the activity
        TestBackend.waitFor(controller.get()::isFinishing);
        controller.pause().stop().destroy();
        // Destroying the activity must unbind its own connection field.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(controller.get(), "connection")));
        // No video listener of the activity is left on the service's player.
        assertTrue(((Set<?>) ReflectionHelpers.getField(player(service), "videoListeners")).isEmpty());
    }
}
