/*
 * Tests the VIDEOS section on phone and tablet layouts against pages served by BackendStandIn.
 * Each test starts MainActivity, waits for the section fragment, then waits for its RecyclerView
 * to get the expected adapter and lay out rows. It then reads titles from the view holders, taps
 * cells, and checks the intent MainActivity starts, the statistics the backend records and, for a
 * played vod, how ExoPlayerActivtiy loads the stream. With the "+large" qualifier the section is
 * HorizontalVideoFragment with PromoAdapter instead of VideoListFragment with CarouselAdapter.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.fragment.HorizontalVideoFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.podcast.CarouselAdapter;
import com.dalravan.paramount.podcast.PromoAdapter;
import com.dalravan.paramount.services.ExoPlayerService;
import com.dalravan.smv_lib.model.VodElement;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

/** The VIDEOS grids (stand-in page menu/podcast-paramount-buzz: b1, b2, b3 without URL, b4, b5). */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons and resets the backend's records before every test.
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    /**
     * The section fragment shows up only after the looper has run the startup work, so the helper
     * waits for it by class instead of reading the container right after setup().
     */
    private static MainActivity start(Class<? extends Fragment> section) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> section.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container)));
        return activity;
    }

    private static RecyclerView grid(MainActivity activity, Class<?> adapter) throws Exception {
        // The RecyclerView is looked up once. The wait then requires both the expected adapter
        // class and at least one laid-out child, because findViewHolderForAdapterPosition returns
        // null for rows not yet laid out.
        RecyclerView grid = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container).getView().findViewById(R.id.itemPagesRV);
        TestBackend.waitFor(() -> adapter.isInstance(grid.getAdapter()) && grid.getChildCount() > 0);
        return grid;
    }

    private static String text(RecyclerView grid, int position, int id) {
        // Reads a TextView inside the holder at that adapter position. The row must be laid out,
        // hence the scroll and idle before row 1 in the tablet test.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static VodElement played(MainActivity activity) {
        // getNextStartedActivity removes the intent from the queue, so a test that needs the
        // intent again peeks at it first. A tap must put exactly one element in the video_playlist
        // extra.
        ArrayList<VodElement> playlist = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("video_playlist");
        assertEquals(1, playlist.size());
        return playlist.get(0);
    }

    private static boolean logged(String id) {
        // True once the backend holds a statistic record of type vod for the id. Records arrive
        // asynchronously, so callers wrap this in waitFor.
        return BackendStandIn.records("statistic").stream().anyMatch(r -> "vod".equals(r.get("type")) && id.equals(r.get("id")));
    }

    @Test
    public void phoneGridShowsThePageAndATapPlaysTheVodAsHls() throws Exception {
        MainActivity activity = start(VideoListFragment.class);
        RecyclerView grid = grid(activity, CarouselAdapter.class);
        // The page's five elements give four cells, because the element without a URL gets none.
        // Titles show in upper case with a space on each side.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(" LE FILM DE LA SEMAINE ", text(grid, 0, R.id.header_title));
        assertEquals(" BANDE ANNONCE ", text(grid, 1, R.id.thumbnail_title));
        assertEquals(" MAKING OF ", text(grid, 2, R.id.thumbnail_title));
        // The header at position 0 takes 2 spans, a whole row of the phone grid.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));
        // Thumbnails load asynchronously, so the test waits for the header image's drawable.
        ImageView image = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.topMedia_image);
        TestBackend.waitFor(() -> image.getDrawable() != null);

        // audio plays in the service when the header is tapped
        ExoPlayerService service = activity.getExoPlayerService();
        ((ExoPlayerService.VideoServiceBinder) service.onBind(null)).getPlayer().setPlayWhenReady(true);
        // Audio is set playing in the service first. The tap is then expected to broadcast "close"
        // locally, unbind the activity's service connection and hide the bottom bar.
        List<String> closed = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent.getAction());
            }
        }, new IntentFilter("close"));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // peek leaves the intent in the queue for played(), and the same intent later launches
        // ExoPlayerActivtiy.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        VodElement vod = played(activity);
        assertEquals("b1", vod.getId());
        assertTrue(intent.getBooleanExtra("isPlaylist", false));
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(activity.getConnection()));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_bottom_bar).getVisibility());
        // The broadcast and the statistic both come later, so the test waits for them together.
        TestBackend.waitFor(() -> closed.contains("close") && logged("b1"));

        ActivityController<ExoPlayerActivtiy> controller = Robolectric.buildActivity(ExoPlayerActivtiy.class, intent).setup();
        // The player is a private field of ExoPlayerActivtiy and is read by reflection.
        Field field = ExoPlayerActivtiy.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(controller.get());
        Timeline.Window window = new Timeline.Window();
        // A single window whose manifest is an HlsManifest shows the vod was loaded as HLS.
        TestBackend.waitFor(() -> player.getCurrentTimeline().getWindowCount() == 1
                && player.getCurrentTimeline().getWindow(0, window).manifest instanceof HlsManifest);
        // The stream URI is the vod's HLS path with the access token from shared preferences
        // appended as a query parameter.
        String token = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE).getString("access_token", "");
        assertEquals("https://content.streamco.example/clients/paramount/vod/buzz-1.m3u8?access_token=" + token,
                window.mediaItem.playbackProperties.uri.toString());
        // Reaching STATE_READY needs the player's timed work to run on Robolectric's clock, hence
        // runClock rather than waitFor.
        TestBackend.runClock(() -> player.getPlaybackState() == Player.STATE_READY);
        controller.pause().stop().destroy();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());   // focus given back on stop
    }

    @Test
    public void rebindKeepsTheTitlesAndThePlayerGetsThemAsServed() throws Exception {
        MainActivity activity = start(VideoListFragment.class);
        RecyclerView grid = grid(activity, CarouselAdapter.class);
        // Forcing every cell to bind again checks that a second bind leaves the same text, " BANDE
        // ANNONCE ", and does not pad or change it again. The 50 ms of looper time runs the layout
        // pass.
        grid.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(" LE FILM DE LA SEMAINE ", text(grid, 0, R.id.header_title));
        assertEquals(" BANDE ANNONCE ", text(grid, 1, R.id.thumbnail_title));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The played element keeps the title as served, "Bande annonce", while the cell shows "
        // BANDE ANNONCE ".
        assertEquals("Bande annonce", played(activity).getTitle());
    }

    @Test
    public void swipeReloadsAndAnEmptyLabelledPageShowsTheEmptyText() throws Exception {
        MainActivity activity = start(VideoListFragment.class);
        RecyclerView grid = grid(activity, CarouselAdapter.class);
        RecyclerView.Adapter<?> first = grid.getAdapter();
        VideoListFragment videos = (VideoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        // onRefresh is the swipe callback. The progress view shows at once and hides again when
        // the reload is done.
        videos.onRefresh();
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.progress).getVisibility());
        // The reload sets a new adapter instead of updating the old one, which is why the wait
        // compares instances.
        TestBackend.waitFor(() -> grid.getAdapter() != first && grid.getVisibility() == View.VISIBLE);
        assertNotSame(first, grid.getAdapter());
        assertEquals(View.GONE, videos.getView().findViewById(R.id.progress).getVisibility());

        VideoListFragment labelled = new VideoListFragment();
        Bundle arguments = new Bundle();
        // The labelList argument makes the fragment load that label's page. This page gives
        // nothing to show, so the empty text appears while the grid and the progress view stay
        // hidden.
        arguments.putString("labelList", "podcast-paramount-empty");
        labelled.setArguments(arguments);
        // commitNow creates the fragment's view before the next line looks it up.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, labelled).commitNow();
        View empty = labelled.getView().findViewById(R.id.empty_text);
        TestBackend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, labelled.getView().findViewById(R.id.itemPagesRV).getVisibility());
        assertEquals(View.GONE, labelled.getView().findViewById(R.id.progress).getVisibility());
    }

    /** Live, menu and webpage elements of a page are left out of the phone grid and the tablet rows. */
    @Test
    public void elementsOtherThanVodAreLeftOut() throws Exception {
        // A page of three vods with a live element between b1 and b2.
        String page = "{\"data\":{\"elements\":[" + vod("b1") + ",{\"type\":\"live\",\"live\":{\"id\":\"l1\"},\"cell\":{\"title\":\"Live\"}}," + vod("b2") + "," + vod("b3") + "]}}";
        // The body is handed to answerNext before each start(), one answer per page load, since
        // the tablet start loads the page again.
        BackendStandIn.answerNext("/menu/podcast-paramount-buzz$", 200, page);
        // Three cells for four elements: the live element is dropped.
        assertEquals(3, grid(start(VideoListFragment.class), CarouselAdapter.class).getAdapter().getItemCount());
        RuntimeEnvironment.setQualifiers("+large");
        BackendStandIn.answerNext("/menu/podcast-paramount-buzz$", 200, page);
        // On the tablet, the header row's second tile is b2, shown as " B2 ", so the live element
        // took no slot.
        assertEquals(" B2 ", text(grid(start(HorizontalVideoFragment.class), PromoAdapter.class), 0, R.id.thumbnail_title_2));
    }

    private static String vod(String id) {
        // The title equals the id, so a cell shows the id upper-cased and padded.
        return "{\"type\":\"vod\",\"vod\":{\"id\":\"" + id + "\",\"url\":\"https://content.streamco.example/v.m3u8\"},\"cell\":{\"title\":\"" + id + "\",\"thumbnail\":\"https://api.images.example/v2/thumbnail/" + id + "\"}}";
    }

    @Test
    public void tabletRowsShowTheTripleHeaderAndTilesAndATapPlaysTheVod() throws Exception {
        // "+large" selects the tablet layout for the activity built next.
        RuntimeEnvironment.setQualifiers("+large");
        MainActivity activity = start(HorizontalVideoFragment.class);
        RecyclerView grid = grid(activity, PromoAdapter.class);
        // Two rows: the header row with three elements, then a second row. The header spans all 3
        // columns.
        assertEquals(2, grid.getAdapter().getItemCount());
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(3, layout.getSpanCount());
        assertEquals(3, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(" LE FILM DE LA SEMAINE ", text(grid, 0, R.id.header_title));
        assertEquals(" BANDE ANNONCE ", text(grid, 0, R.id.thumbnail_title_2));
        assertEquals(" MAKING OF ", text(grid, 0, R.id.thumbnail_title_3));
        ImageView image = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail_image);
        TestBackend.waitFor(() -> image.getDrawable() != null);

        // The header row's third slot, titled " MAKING OF ", plays b4.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail_image_3).performClick();
        assertEquals("b4", played(activity).getId());
        // Row 1 is not laid out yet, so scrolling and 50 ms of looper time bind its holder before
        // it is read.
        grid.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(" INTERVIEW ", text(grid, 1, R.id.thumbnail_title));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("b5", played(activity).getId());
        // Playing from the tablet rows hides the bottom bar too, and both plays must be logged.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_bottom_bar).getVisibility());
        TestBackend.waitFor(() -> logged("b4") && logged("b5"));
    }

    @Test
    public void aVodThatFailsToLoadIsNotLoadedAgainAndAgain() throws Exception {
        // The player activity is launched directly, without MainActivity, with data pointing at a
        // stream the test expects to fail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivtiy.class)
                .setData(Uri.parse("https://content.streamco.example/clients/paramount/vod/missing.m3u8"));
        ActivityController<ExoPlayerActivtiy> controller = Robolectric.buildActivity(ExoPlayerActivtiy.class, intent).setup();
        Player player = ((PlayerView) controller.get().findViewById(R.id.playerView)).getPlayer();
        // Ending in STATE_IDLE with the error kept means the player gave up instead of preparing
        // the stream again.
        TestBackend.runClock(() -> player.getPlayerError() != null && player.getPlaybackState() == Player.STATE_IDLE);
        controller.pause().stop().destroy();
    }
}
