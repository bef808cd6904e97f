/*
 * Checks podcast lists, their headers, subscription, downloads and process start from
 * MainActivity. Each test starts TestBackend, seeds Room or the shared preferences, opens PODCASTS
 * and polls with TestBackend.waitFor until the lists or rows reach the expected state. Static
 * helpers read Room off the main thread (db, row), find the two containers' fragments and their
 * RecyclerView, and lay rows out so their views can be read or tapped. Several tests run offline
 * through TestBackend.offline or offline(), so only what is stored is shown. "+large" qualifiers
 * switch to the tablet fragments, which keep their headers out of the list.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.download.MediaDownloader;
import com.dalravan.paramount.fragment.AudioDetailFragment;
import com.dalravan.paramount.fragment.AudioListFragment;
import com.dalravan.paramount.fragment.PlaylistFragment;
import com.dalravan.paramount.fragment.PodcastFragment;
import com.dalravan.paramount.fragment.PodcastListFragment;
import com.dalravan.paramount.model.Header;
import com.dalravan.paramount.model.Media;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.room.SmvRoomDatabase;
import com.dalravan.paramount.room.VideoDao;
import com.dalravan.paramount.services.SmvApi;
import com.dalravan.paramount.services.SmvServices;
import com.dalravan.paramount.viewModel.MediaViewModel;
import com.github.abdularis.buttonprogress.DownloadButtonProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import backend.BackendStandIn;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;
import okhttp3.ResponseBody;
import okio.Okio;

/** Podcast lists, header, subscription and downloads, and the process lifecycle, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Link prefixes combined with episode names in the tests; VIDEO and AUDIO are the two
     * containers that PODCASTS fills.
     */
    static final String VOD = "https://content.streamco.example/clients/paramount/vod/";
    static final String DDL = "https://api.media-app.example/v2/client/YOUR_APP_KEY/video/";
    static final String MP3 = "https://podcast.stream-host.example/videos/mp4/";
    static final int VIDEO = R.id.activity_main_container, AUDIO = R.id.activity_main_second_container;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    /** Room refuses the main thread. */
    static <T> T db(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static VideoDao dao() {
        return SmvRoomDatabase.getInstance(RuntimeEnvironment.getApplication()).getMediaDao();
    }

    /**
     * Fixes the description to "", the format to "m3u8", the path to "" and the id to 1; state is
     * the download state.
     */
    static Media media(String title, String type, int state, int progress, String downloadLink, String link) {
        return new Media(title, "", state, type, "m3u8", progress, "", 1, downloadLink, link);
    }

    static Media row(String link) {
        // Searches video rows first, then audio rows, by link; null when neither holds it.
        return db(() -> dao().getVideoMedia().stream().filter(m -> m.getLink().equals(link)).findFirst()
                .orElseGet(() -> dao().getAudioMedia().stream().filter(m -> m.getLink().equals(link)).findFirst().orElse(null)));
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static SharedPreferences prefs() {
        // The preferences file the app keeps its lists, flags and keys in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
    }

    /** MainActivity from its start, PODCASTS from the menu, until both lists show the menus' items. */
    static MainActivity podcasts(int count) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> fragment(activity, VIDEO) != null);
        activity.onSectionClick(MenuAdapter.MenuSection.PODCASTS);
        TestBackend.waitFor(() -> count(activity, VIDEO) == count && count(activity, AUDIO) == count);
        return activity;
    }

    static Fragment fragment(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    static int count(MainActivity activity, int container) {
        RecyclerView list = list(activity, container);
        // -1 marks "no list or no adapter yet", which is different from an empty list.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static RecyclerView list(MainActivity activity, int container) {
        View root = fragment(activity, container) == null ? null : fragment(activity, container).getView();
        return root == null ? null : find(root, RecyclerView.class);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order; returns the first match, the view itself included.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The row view at a position, after a layout pass. */
    static View row(MainActivity activity, int container, int position) {
        RecyclerView list = list(activity, container);
        // Runs pending main-thread work first, then lays out a 1000 by 4000 list, so rows near the
        // top have holders.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static DownloadButtonProgress button(MainActivity activity, int container, int position) {
        return row(activity, container, position).findViewById(R.id.podcastDownloadButton);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean snackbarShown(MainActivity activity) {
        TextView bar = activity.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
        // Shown only with the connection text and a red background on its parent view.
        return bar != null && bar.getText().toString().startsWith("Vérifiez votre connexion")
                && ((ColorDrawable) ((View) bar.getParent()).getBackground()).getColor() == Color.RED;
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void phoneListsShowRowsAndHeadersFromRoom() throws Exception {
        MainActivity activity = podcasts(3);
        // The phone layout puts PodcastFragment in the main container and AudioListFragment in the
        // second one.
        assertTrue(fragment(activity, VIDEO) instanceof PodcastFragment);
        assertTrue(fragment(activity, AUDIO) instanceof AudioListFragment);
        assertEquals(2, db(() -> dao().getVideoMedia()).size());
        assertEquals(2, db(() -> dao().getAudioMedia()).size());
        assertEquals("Le film, puis le debat.", db(() -> dao().getSingleHeader()).getDescription());
        View header = row(activity, VIDEO, 0);
        // The header shows the stored description in upper case.
        TestBackend.waitFor(() -> text(header, R.id.podcastDescriptionHeader).equals("LE FILM, PUIS LE DEBAT."));
        assertEquals("S'ABONNER", text(header, R.id.podcastAbonnement));
        assertEquals("AFTER 2", text(row(activity, VIDEO, 2), R.id.podcastTitle));
        View audioHeader = row(activity, AUDIO, 0);
        TestBackend.waitFor(() -> text(audioHeader, R.id.podcastDescriptionHeader).equals("LES HISTOIRES DU CINEMA."));
        assertEquals("STORY 1", text(row(activity, AUDIO, 1), R.id.podcastTitle));
        // The newAudioList preference keeps the fetched links, the encoded space included.
        assertTrue(prefs().getString("newAudioList", "").contains(MP3 + "story%202.mp3"));
    }

    @Test
    public void tabletListsFillTheirOwnHeaders() throws Exception {
        // The tablet layout keeps the header outside the list, so row 0 is the first episode and
        // each list has 2 rows.
        RuntimeEnvironment.setQualifiers("+large");
        MainActivity activity = podcasts(2);
        Fragment video = fragment(activity, VIDEO), audio = fragment(activity, AUDIO);
        assertTrue(video instanceof PlaylistFragment);
        assertTrue(audio instanceof AudioDetailFragment);
        assertEquals("AFTER 1", text(row(activity, VIDEO, 0), R.id.podcastTitle));
        assertEquals("STORY 2", text(row(activity, AUDIO, 1), R.id.podcastTitle));
        TestBackend.waitFor(() -> text(video.requireView(), R.id.podcastDescriptionHeader).equals("LE FILM, PUIS LE DEBAT.")
                && text(audio.requireView(), R.id.podcastDescriptionHeader).equals("LES HISTOIRES DU CINEMA."));
    }

    @Test
    public void defaultHeaderWhileNoneIsStored() throws Exception {
        // One old video episode is stored and no header is. Offline, the list shows a header plus
        // that row, and the header uses the built-in text and image.
        db(() -> { dao().insertMedia(Arrays.asList(media("Old", "video", 0, 0, DDL + "old/ddl", VOD + "old.m3u8"))); return null; });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> fragment(activity, VIDEO) != null);
        TestBackend.offline(() -> {
            activity.onSectionClick(MenuAdapter.MenuSection.PODCASTS);
            TestBackend.waitFor(() -> count(activity, VIDEO) == 2);
            View header = row(activity, VIDEO, 0);
            TestBackend.waitFor(() -> text(header, R.id.podcastDescriptionHeader).startsWith("AVEC UN FILM 1 AFTER"));
            ImageView image = header.findViewById(R.id.podcastHeaderImage);
            assertEquals(R.drawable.default_after_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        });
    }

    @Test
    public void subscribeDialogStoresFlagsAndPostsTheStatus() throws Exception {
        MainActivity activity = podcasts(3);
        row(activity, VIDEO, 0).findViewById(R.id.podcastAbonnement).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Each checkbox stores its flag at once; closing the dialog posts the subscription.
        dialog.findViewById(R.id.checkbox_alerts).performClick();
        dialog.findViewById(R.id.checkbox_download).performClick();
        assertTrue(prefs().getBoolean("abonneVideoAlert", false) && prefs().getBoolean("abonneVideoDownload", false));
        dialog.findViewById(R.id.toast_close).performClick();
        // Waits for one subscription record and a token record, then checks that they carry the
        // same token and the stored identity key.
        TestBackend.waitFor(() -> BackendStandIn.records("notification_sub").size() == 1 && !BackendStandIn.records("notification_token").isEmpty());
        Map<String, String> sub = BackendStandIn.records("notification_sub").get(0);
        assertEquals("podcaststream-after", sub.get("notif_name"));
        assertEquals("1", sub.get("status"));
        assertEquals(BackendStandIn.records("notification_token").get(0).get("notification_token"), sub.get("notification_token"));
        // The "?" default cannot match a record, so a missing identity_key fails the check.
        assertEquals(prefs().getString("identity_key", "?"), sub.get("identity_key"));
        assertEquals("ABONNÉ", text(row(activity, VIDEO, 0), R.id.podcastAbonnement));
    }

    @Test
    public void downloadButtonDownloadsThenDeletes() throws Exception {
        MainActivity activity = podcasts(3);
        button(activity, VIDEO, 1).performClick();
        // The tests expect the video file to be named "after-1" and Story 2's file to be named
        // "story 2.mp3", with a plain space.
        File file = new File(files(), "after-1");
        // State 1 and a stored path mark the download as done.
        TestBackend.waitFor(() -> row(VOD + "after-1.m3u8").getDownload() == 1);
        assertEquals(file.getPath(), row(VOD + "after-1.m3u8").getPath());
        assertEquals("after-1 video bytes", new String(Files.readAllBytes(file.toPath())).trim());
        TestBackend.waitFor(() -> button(activity, VIDEO, 1).getCurrState() == DownloadButtonProgress.STATE_FINISHED);
        // Tapping a finished download deletes it: state 0 and no file.
        button(activity, VIDEO, 1).performClick();
        TestBackend.waitFor(() -> row(VOD + "after-1.m3u8").getDownload() == 0);
        assertFalse(file.exists());

        button(activity, AUDIO, 2).performClick();
        TestBackend.waitFor(() -> row(MP3 + "story%202.mp3").getDownload() == 1);
        assertTrue(new File(files(), "story 2.mp3").exists());
    }

    @Test
    public void downloadStatesLandInTheOrderTheyAreMade() throws Exception {
        MainActivity activity = podcasts(3);
        // every coroutine worker but one held: the download and the writes it launches share that one worker
        int others = Math.max(2, Runtime.getRuntime().availableProcessors()) - 1;
        CountDownLatch held = new CountDownLatch(others), release = new CountDownLatch(1);
        for (int i = 0; i < others; i++) {
            Dispatchers.getDefault().dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                held.countDown();
                try { release.await(); } catch (InterruptedException e) { }
            });
        }
        try {
            // Waits up to 5 s for every blocker to occupy its worker.
            held.await(5, TimeUnit.SECONDS);
            button(activity, VIDEO, 1).performClick();
            String link = VOD + "after-1.m3u8", path = new File(files(), "after-1").getPath();
            TestBackend.waitFor(() -> row(link).getDownload() == 1 && path.equals(row(link).getPath()));
            Thread.sleep(200);                              // a later write would land by now
            assertEquals(1, (int) row(link).getDownload());
            assertEquals(path, row(link).getPath());
        } finally {
            // Releases the blocked workers even when an assertion fails, so later tests get them
            // back.
            release.countDown();
        }
    }

    @Test
    public void downloadButtonFollowsTheStoredStateAndTheNetwork() throws Exception {
        MainActivity activity = podcasts(3);
        String after1 = VOD + "after-1.m3u8", after2 = VOD + "after-2.mp4";
        File file = new File(files(), "after-1");
        Files.write(file.toPath(), "x".getBytes());
        // After 1 is stored as downloaded with a file; After 2 as still downloading (state 2).
        db(() -> { dao().updateDownloadState(after1, 1); dao().updatePath(file.getPath(), after1); dao().updateDownloadState(after2, 2); return null; });
        // Buttons follow the stored states: 1 shows finished, 2 shows indeterminate.
        TestBackend.waitFor(() -> button(activity, VIDEO, 1).getCurrState() == DownloadButtonProgress.STATE_FINISHED
                && button(activity, VIDEO, 2).getCurrState() == DownloadButtonProgress.STATE_INDETERMINATE);
        offline();
        button(activity, VIDEO, 2).performClick();          // state 2: a download runs, the tap starts none
        button(activity, VIDEO, 1).performClick();          // state 1: deletes, even offline
        TestBackend.waitFor(() -> row(after1).getDownload() == 0 && button(activity, VIDEO, 1).getCurrState() == DownloadButtonProgress.STATE_IDLE);
        assertFalse(file.exists());
        DownloadButtonProgress idle = button(activity, VIDEO, 1);
        idle.performClick();                                // state 0 offline: red top snackbar, idle icon
        TestBackend.waitFor(() -> snackbarShown(activity));
        assertEquals(DownloadButtonProgress.STATE_IDLE, idle.getCurrState());
        assertEquals(R.drawable.ic_download, shadowOf(idle.getIdleIcon()).getCreatedFromResId());
        // No tap started or finished a download for After 2.
        assertEquals(2, (int) row(after2).getDownload());
        assertFalse(new File(files(), "after-2").exists() || new File(files(), "after-1").exists());
    }

    @Test
    public void swipeRefreshStoresOnlyTheEpisodesTheServerNowLists() throws Exception {
        MainActivity activity = podcasts(3);
        String before = prefs().getString("newVideoList", "");
        // The next answer for the video list holds only After 2.
        BackendStandIn.answerNext("podcaststream-after", 200, "{\"data\":{\"title\":\"t\",\"description\":\"d\",\"thumbnail\":\"\","
                + "\"elements\":[{\"title\":\"After 2\",\"file_url\":\"" + DDL + "after-2/ddl\",\"vod\":{\"url\":\"" + VOD + "after-2.mp4\",\"id\":2}}]}}");
        ((PodcastFragment) fragment(activity, VIDEO)).onRefresh();
        // Waits until the refresh rewrites newVideoList, then checks that After 1 is no longer in
        // it.
        TestBackend.waitFor(() -> !before.equals(prefs().getString("newVideoList", "")));
        assertFalse(prefs().getString("newVideoList", "").contains(VOD + "after-1.m3u8"));
    }

    @Test
    public void reconciliationDownloadsNewLinksWhenSubscribedAndDropsRemovedOnes() throws Exception {
        File gone = new File(files(), "gone"), kept = new File(files(), "kept.mp3");
        Files.write(gone.toPath(), "x".getBytes());
        Files.write(kept.toPath(), "x".getBytes());
        // Gone is a video link the server no longer lists; Kept is an audio link it no longer
        // lists but that is downloaded (state 1).
        db(() -> { dao().insertMedia(Arrays.asList(media("After 1", "video", 0, 0, DDL + "after-1/ddl", VOD + "after-1.m3u8"),
                media("Gone", "video", 0, 0, DDL + "gone/ddl", VOD + "gone.m3u8"),
                media("Story 1", "audio", 0, 0, MP3 + "story-1.mp3", MP3 + "story-1.mp3"),
                media("Kept", "audio", 1, 0, MP3 + "kept.mp3", MP3 + "kept.mp3"))); return null; });
        // Auto-download is on for video and off for audio; commit writes before the activity reads
        // the values.
        prefs().edit().putBoolean("abonneVideoDownload", true).putBoolean("abonneAudioDownload", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> fragment(activity, VIDEO) != null);
        activity.onSectionClick(MenuAdapter.MenuSection.PODCASTS);
        // Waits for reconciliation: the new After 2 is downloaded, Gone's row is removed and both
        // old lists are emptied to "[]".
        TestBackend.waitFor(() -> row(VOD + "after-2.mp4") != null && row(VOD + "after-2.mp4").getDownload() == 1
                && row(VOD + "gone.m3u8") == null && "[]".equals(prefs().getString("oldVideoList", "")) && "[]".equals(prefs().getString("oldAudioList", "")));
        assertTrue(new File(files(), "after-2").exists());
        assertFalse(gone.exists());
        assertEquals(0, (int) row(MP3 + "story%202.mp3").getDownload());   // audio auto-download is off
        assertFalse(new File(files(), "story 2.mp3").exists());
        // A removed link that was downloaded keeps its row and its file.
        assertEquals(1, (int) row(MP3 + "kept.mp3").getDownload());        // a removed but downloaded link stays
        assertTrue(kept.exists());
    }

    @Test
    public void progressAboveNinetyEightIsResetAndKnownLinksKeepTheirState() throws Exception {
        File file = new File(files(), "after-1");
        Files.write(file.toPath(), "x".getBytes());
        db(() -> { dao().insertMedia(Arrays.asList(media("After 1", "video", 1, 99, DDL + "after-1/ddl", VOD + "after-1.m3u8"),
                media("After 2", "video", 0, 98, DDL + "after-2/ddl", VOD + "after-2.mp4"))); return null; });
        MainActivity activity = podcasts(3);
        // Progress 99 is reset to 0, while After 1 keeps its download state and path.
        TestBackend.waitFor(() -> button(activity, VIDEO, 1) != null && row(VOD + "after-1.m3u8").getProgress() == 0);
        Media after1 = row(VOD + "after-1.m3u8");
        assertEquals(1, (int) after1.getDownload());
        assertEquals(file.getPath(), after1.getPath());
        // 98 is not above the limit, so it stays, in Room and on the row's bar.
        assertEquals(98, row(VOD + "after-2.mp4").getProgress());
        assertEquals(98, ((ProgressBar) row(activity, VIDEO, 2).findViewById(R.id.podcastProgressBar)).getProgress());
    }

    @Test
    public void namesOutsideTheFilesFolderAreRejected() throws Exception {
        MainActivity activity = podcasts(3);
        MediaDownloader downloader = new MediaDownloader(fragment(activity, AUDIO));
        File outside = new File(files().getParentFile(), "evil.mp3");
        String link = MP3 + "../evil.mp3";
        // A link that climbs out of the files folder makes downloadFile return "" and write
        // nothing beside it.
        assertEquals("", downloader.downloadFile(ResponseBody.create(null, "evil"), activity, link, link, "audio"));
        assertFalse(outside.exists());
        Files.write(outside.toPath(), "x".getBytes());
        // redownload with that link leaves an existing file outside the folder in place.
        downloader.redownload(activity, link, link, "audio");
        assertTrue(outside.exists());
    }

    @Test
    public void brokenDownloadsLeaveNoFileAndNoDownloadingState() throws Exception {
        MainActivity activity = podcasts(3);
        Fragment fragment = fragment(activity, VIDEO);
        MediaDownloader downloader = new MediaDownloader(fragment);
        String ddl = DDL + "after-1/ddl", link = VOD + "after-1.m3u8";
        // A missing body returns "".
        assertEquals("", downloader.downloadFile(null, activity, ddl, link, "video"));   // an answer with no body
        // Sends four bytes, then fails the way a reset connection does.
        InputStream dropped = new InputStream() {                                         // the connection drops midway
            int sent;
            @Override
            public int read() throws IOException {
                if (sent++ < 4) return 'x';
                throw new IOException("connection reset");
            }
        };
        // Length -1 means unknown, so the cut is seen only when the read fails.
        assertEquals("", downloader.downloadFile(ResponseBody.create(null, -1, Okio.buffer(Okio.source(dropped))), activity, ddl, link, "video"));
        CountDownLatch written = new CountDownLatch(1);
        // Waits up to 5 s for a marker task on the repository's io executor before the row and the
        // folder are read.
        ViewModelProviders.of(fragment).get(MediaViewModel.class).getVideoRepository().getIoExecutor().execute(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));
        assertEquals(0, (int) row(link).getDownload());
        assertFalse(new File(files(), "after-1").exists());
    }

    @Test
    public void aListArrivingAfterTheScreenIsLeftIsStillStored() throws Exception {
        MainActivity activity = podcasts(3);
        String after1 = VOD + "after-1.m3u8", after3 = VOD + "after-3.mp4";
        db(() -> { dao().updateDownloadState(after1, 1); return null; });
        // The next answer keeps After 1 and adds After 3.
        BackendStandIn.answerNext("podcaststream-after", 200, "{\"data\":{\"title\":\"t\",\"elements\":["
                + "{\"title\":\"After 1\",\"file_url\":\"" + DDL + "after-1/ddl\",\"vod\":{\"url\":\"" + after1 + "\",\"id\":1}},"
                + "{\"title\":\"After 3\",\"file_url\":\"" + DDL + "after-3/ddl\",\"vod\":{\"url\":\"" + after3 + "\",\"id\":3}}]}}");
        PodcastFragment list = (PodcastFragment) fragment(activity, VIDEO);
        CountDownLatch left = new CountDownLatch(1);                 // the answer is stored once the list is left
        // Blocks the repository's io executor so the refreshed answer cannot be stored yet.
        ViewModelProviders.of(list).get(MediaViewModel.class).getVideoRepository().getIoExecutor().execute(() -> {
            try { left.await(); } catch (InterruptedException e) { }
        });
        list.onRefresh();
        // The list is left for VIDEOS before the answer is stored.
        activity.onSectionClick(MenuAdapter.MenuSection.VIDEOS);
        shadowOf(Looper.getMainLooper()).idle();
        left.countDown();
        TestBackend.waitFor(() -> row(after3) != null);
        // After 1 was only marked downloaded, and the test expects its row to get the "after-1"
        // path when the list is stored.
        assertEquals(new File(files(), "after-1").getPath(), row(after1).getPath());
    }

    @Test
    public void anErrorAnswerToTheListReachesOnError() throws Exception {
        // A 500 answer to the list request must reach the onError callback.
        BackendStandIn.answerNext("podcaststream-after", 500, "{}");
        String[] error = {null};
        // The callbacks are Kotlin functions, so the Java lambdas return Unit.INSTANCE.
        SmvServices.INSTANCE.getMediaContent(SmvApi.Companion.createApi(), "video", data -> Unit.INSTANCE, e -> { error[0] = e; return Unit.INSTANCE; });
        TestBackend.waitFor(() -> error[0] != null);
    }

    @Test
    public void processCreateResetsUnfinishedDownloadsAndStartSetsCreate() throws Exception {
        // A is not downloaded, B is downloaded and C is still downloading.
        db(() -> { dao().insertMedia(Arrays.asList(media("A", "video", 0, 0, DDL + "a/ddl", VOD + "a"),
                media("B", "video", 1, 0, DDL + "b/ddl", VOD + "b"), media("C", "audio", 2, 0, MP3 + "c", MP3 + "c"))); return null; });
        prefs().edit().remove("CREATE").commit();   // as an earlier process left them: C still downloading, a first run
        TestBackend.start();                        // the next process starts
        // Only the unfinished C is reset to 0; B keeps 1, and CREATE stays unset until an activity
        // starts.
        TestBackend.waitFor(() -> row(MP3 + "c").getDownload() == 0);
        assertEquals(1, (int) row(VOD + "b").getDownload());
        assertEquals(0, (int) row(VOD + "a").getDownload());
        assertFalse(prefs().getBoolean("CREATE", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.waitFor(() -> prefs().getBoolean("CREATE", false));
    }

    @Test
    public void phoneRecycledRowDropsTheDescriptionOfItsEarlierEpisode() throws Exception {
        // On a phone, row 0 is the header, so the episodes start at 1 and the title falls back
        // under textDescription2Podcast.
        recycledRowDropsTheDescription(1, R.id.textDescription2Podcast);
    }

    @Test
    public void tabletRecycledRowDropsTheDescriptionOfItsEarlierEpisode() throws Exception {
        RuntimeEnvironment.setQualifiers("+large");
        // On a tablet, the episodes start at 0 and the title falls back under podcastDate.
        recycledRowDropsTheDescription(0, R.id.podcastDate);
    }

    /** The row of an episode with a description, bound again (as the list recycles it) to one without. */
    private static void recycledRowDropsTheDescription(int first, int anchor) throws Exception {
        // B has the description "Le debat."; A has none.
        db(() -> { dao().insertMedia(Arrays.asList(new Media("B with", "Le debat.", 0, "video", "mp4", 0, "", 1, DDL + "b/ddl", VOD + "b.mp4"),
                media("A without", "video", 0, 0, DDL + "a/ddl", VOD + "a.mp4"))); return null; });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> fragment(activity, VIDEO) != null);
        TestBackend.offline(() -> {
            activity.onSectionClick(MenuAdapter.MenuSection.PODCASTS);
            TestBackend.waitFor(() -> fragment(activity, VIDEO) instanceof PodcastListFragment && count(activity, VIDEO) == first + 2);
            // The order of the two rows is not assumed: with is the position of B.
            int with = text(row(activity, VIDEO, first), R.id.podcastTitle).equals("B WITH") ? first : first + 1;
            View view = row(activity, VIDEO, with);
            RecyclerView list = list(activity, VIDEO);
            assertEquals(View.VISIBLE, view.findViewById(R.id.podcastDescription).getVisibility());
            ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.getChildViewHolder(view), 2 * first + 1 - with);
            assertEquals(View.GONE, view.findViewById(R.id.podcastDescription).getVisibility());
            // Without a description, the title is constrained below the anchor view.
            assertEquals(anchor, ((ConstraintLayout.LayoutParams) view.findViewById(R.id.podcastTitle).getLayoutParams()).topToBottom);
        });
    }

    @Test
    public void tabletEmptyListShowsItsEmptyStateUntilEpisodesCome() throws Exception {
        RuntimeEnvironment.setQualifiers("+large");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> fragment(activity, VIDEO) != null);
        // Nothing is stored and nothing is fetched: the tablet list has one hidden row and shows
        // its empty text instead of the subscribe button.
        TestBackend.offline(() -> {   // nothing stored, nothing fetched
            activity.onSectionClick(MenuAdapter.MenuSection.PODCASTS);
            TestBackend.waitFor(() -> fragment(activity, VIDEO) instanceof PlaylistFragment && count(activity, VIDEO) == 1
                    && row(activity, VIDEO, 0).getVisibility() == View.GONE);
            View video = fragment(activity, VIDEO).requireView();
            assertEquals(View.VISIBLE, video.findViewById(R.id.mockListTestAfterText).getVisibility());
            assertEquals(View.GONE, video.findViewById(R.id.podcastAbonnement).getVisibility());
        });
        // Rows written to Room while the screen is shown reach the list without any fetch, and the
        // empty state goes away.
        db(() -> { dao().insertHeader(new Header("", "Le film, puis le debat.", "1 Film, 1 After")); dao().insertMedia(Arrays.asList(
                media("After 1", "video", 0, 0, DDL + "after-1/ddl", VOD + "after-1.m3u8"), media("After 2", "video", 0, 0, DDL + "after-2/ddl", VOD + "after-2.mp4"))); return null; });
        TestBackend.waitFor(() -> count(activity, VIDEO) == 2 && row(activity, VIDEO, 0).getVisibility() == View.VISIBLE);
        View video = fragment(activity, VIDEO).requireView();
        assertEquals(View.GONE, video.findViewById(R.id.mockListTestAfterText).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.podcastAbonnement).getVisibility());
        TestBackend.waitFor(() -> text(video, R.id.podcastDescriptionHeader).equals("LE FILM, PUIS LE DEBAT."));
    }
}
