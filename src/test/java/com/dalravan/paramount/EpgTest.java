/*
 * Drives the guide screen end to end under Robolectric. Each test starts TestBackend in setUp and
 * finishes it in finish. epgIntent reaches EpgActivity the way a user does: it builds
 * MainActivity, waits for its video list, picks the EPG section and captures the intent that is
 * started. The UI tests build EpgActivity from that intent and wait for the action bar's tab
 * count, because tabs appear only after the guide answer is parsed. The on-air rule is checked
 * directly on EPGDay and ShowTV, with no activity.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;

import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.model.EPGDay;
import com.dalravan.paramount.model.ShowTV;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.utils.ErrorCodes;
import com.dalravan.smv_lib.UrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendStandIn;

/** GRILLE TV opens EpgActivity with one tab and page per EPG day, the show on air marked and scrolled to. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    /** Taps GRILLE TV in the started app and builds the activity it starts. */
    private static EpgActivity openEpg() throws Exception {
        return Robolectric.buildActivity(EpgActivity.class, epgIntent()).setup().get();
    }

    private static Intent epgIntent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        main.displayView(MenuAdapter.MenuSection.EPG);
        // getNextStartedActivity pops the recorded intent. If displayView started nothing it
        // returns null, and the next line then fails with a NullPointerException rather than an
        // assertion.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EpgActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void grilleTvShowsOneTabPerDayAndScrollsToShowOnAir() throws Exception {
        long before = System.currentTimeMillis();
        EpgActivity epg = openEpg();
        ActionBar bar = epg.getSupportActionBar();
        // Two tabs signal that the guide answer was parsed. The extra two seconds of main-looper
        // time let delayed UI work, such as scrolling to the on-air row, finish before the list is
        // inspected.
        TestBackend.waitFor(() -> bar.getTabCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("GRILLE TV", ((TextView) epg.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("AUJOURD'HUI", bar.getTabAt(0).getText());
        assertEquals("DEMAIN", bar.getTabAt(1).getText());
        @SuppressWarnings("unchecked")
        ArrayList<EPGDay> days = (ArrayList<EPGDay>) field(epg, "epgDays");
        ShowTV first = days.get(0).getShowsTV().get(0);
        assertEquals("https://content.streamco.example/clients/paramount/images?id=parrain", first.getPicture());
        // The first show must start 25,200,000 ms before the captured time, give or take a minute.
        // With before = 100,000,000 the accepted start lies strictly between 74,740,000 and
        // 74,860,000.
        assertTrue(Math.abs(first.getDiffusion_time() - (before - 25200_000L)) < 60_000);

        ListView list = epg.findViewById(R.id.schedule_list);
        assertEquals(9, list.getAdapter().getCount());
        // ListView holds children only for visible rows, so adapter position 6 becomes child index
        // 6 minus the first visible position. For example, if rows 4 to 9 are shown, row 6 is
        // child 2.
        View onAir = list.getChildAt(6 - list.getFirstVisiblePosition());
        assertEquals(5, onAir.getTop());
        assertEquals("Top Gun", ((TextView) onAir.findViewById(R.id.thumbnail_title)).getText().toString());
        assertEquals("Un pilote de chasse à l'école d'élite.", ((TextView) onAir.findViewById(R.id.tvListItemSynopsis)).getText().toString());
        ShowTV topGun = days.get(0).getShowsTV().get(6);
        // The time column is formatted HH:mm in the default time zone, so the expected text is
        // built from the same milliseconds instead of being hard-coded.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(topGun.getDiffusion_time())),
                ((TextView) onAir.findViewById(R.id.tvListItemTime)).getText().toString());
        // Only the on-air row gets channel_live. Row 7 starts after now, so it must get
        // channel_offline.
        assertEquals(R.drawable.channel_live, shadowOf(((ImageView) onAir.findViewById(R.id.tvListChannelLiveImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.channel_offline, shadowOf(((ImageView) list.getChildAt(7 - list.getFirstVisiblePosition()).findViewById(R.id.tvListChannelLiveImage)).getDrawable()).getCreatedFromResId());

        // tab and page in step, both ways
        ViewPager pager = epg.findViewById(R.id.viewpager);
        // Selecting the second tab must move the pager, and moving the pager back must reselect
        // the first tab. Each step idles the main looper so posted listener work runs first.
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void upArrowReturnsToTheMenu() throws Exception {
        EpgActivity epg = openEpg();
        assertTrue(shadowOf(epg).clickMenuItem(android.R.id.home));   // taken as up navigation (Robolectric's task manager stops there)
        // The parent intent is resolved from the activity's declared parent, so checking its
        // component covers the navigation that the click cannot complete here.
        assertEquals(MainActivity.class.getName(), epg.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /** Network error: the whole screen becomes the centred "no EPG" text; malformed answer: toast, no tabs, no pages. */
    @Test
    public void epgErrorPaths() throws Exception {
        BackendStandIn.answerNext("/epg$", 500, "{\"status\":\"error\"}");
        EpgActivity failed = openEpg();
        ViewGroup content = failed.findViewById(android.R.id.content);
        // The error view replaces the whole content. A TextView as the first child of
        // android.R.id.content therefore shows the failure was handled.
        TestBackend.waitFor(() -> content.getChildAt(0) instanceof TextView);
        assertEquals(failed.getString(R.string.no_epg), ((TextView) content.getChildAt(0)).getText().toString());
        // Toast text joins no_internet with the error code in parentheses, so a network failure
        // and a parse failure differ only by code.
        assertEquals(failed.getString(R.string.no_internet) + " (" + ErrorCodes.NETWORK_ERROR + ")", ShadowToast.getTextOfLatestToast());

        TestBackend.start();
        // The answer is valid JSON with one day whose item holds only a title. The checks below
        // require it to end in PARSE_ERROR, with neither tabs nor a pager adapter.
        BackendStandIn.answerNext("/epg$", 200, "{\"data\":{\"paramount-channel\":[{\"label\":\"LUNDI\",\"items\":[{\"title\":\"X\"}]}]}}");
        EpgActivity malformed = openEpg();
        String parseToast = malformed.getString(R.string.no_internet) + " (" + ErrorCodes.PARSE_ERROR + ")";
        TestBackend.waitFor(() -> parseToast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, malformed.getSupportActionBar().getTabCount());
        assertNull(((ViewPager) malformed.findViewById(R.id.viewpager)).getAdapter());
    }

    /** A guide closed before its answer arrives builds nothing; a recreated guide keeps each day's shows. */
    @Test
    public void closedGuideCancelsItsRequestAndRecreatedGuideKeepsItsShows() throws Exception {
        List<String> finished = new CopyOnWriteArrayList<>();
        ((App) RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
            // Volley sends REQUEST_FINISHED for cancelled requests too, so the guide URL is
            // recorded whether the request was answered or cancelled.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.add(request.getUrl());
            }
        });
        ActivityController<EpgActivity> closed = Robolectric.buildActivity(EpgActivity.class, epgIntent()).create().destroy();
        TestBackend.waitFor(() -> finished.contains(UrlFactory.getEpgUrl()));
        // Idling runs any response delivery already posted. Zero tabs afterwards means nothing was
        // built for the destroyed activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, closed.get().getSupportActionBar().getTabCount());

        ActivityController<EpgActivity> controller = Robolectric.buildActivity(EpgActivity.class, epgIntent()).setup();
        TestBackend.waitFor(() -> controller.get().getSupportActionBar().getTabCount() == 2);
        controller.recreate();
        TestBackend.waitFor(() -> controller.get().getSupportActionBar().getTabCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        List<Integer> counts = new ArrayList<>();
        // The pager's children need not follow page order, so the counts are sorted before
        // comparing: one day holds two shows and the other nine.
        for (int page = 0; page < pager.getChildCount(); page++) {
            counts.add(((ListView) pager.getChildAt(page).findViewById(R.id.schedule_list)).getCount());
        }
        counts.sort(null);
        assertEquals("[2, 9]", counts.toString());
    }

    /** Marks the last show started at or before now, and nothing before the first show or after the last start. */
    @Test
    public void onAirMarkingAtTheEdges() {
        long now = System.currentTimeMillis();
        new EPGDay().updateCurrentShowTv();
        // Traces: starts at +1 s and +60 s mark nothing; -60 s, 0 and +60 s mark the one at now;
        // -60 s and +1 s mark the first; -60 s and -1 ms mark nothing, because now is after the
        // last start. The calls run within a second of now, so the margins hold.
        assertEquals("[false, false]", marks(day(now + 1000, now + 60_000)));
        assertEquals("[false, true, false]", marks(day(now - 60_000, now, now + 60_000)));
        assertEquals("[true, false]", marks(day(now - 60_000, now + 1000)));
        assertEquals("[false, false]", marks(day(now - 60_000, now - 1)));
    }

    private static EPGDay day(long... starts) {
        EPGDay day = new EPGDay();
        for (long start : starts) {
            ShowTV show = new ShowTV();
            show.setDiffusion_time(start);
            day.getShowsTV().add(show);
        }
        day.updateCurrentShowTv();
        return day;
    }

    private static String marks(EPGDay day) {
        ArrayList<Boolean> marks = new ArrayList<>();
        for (ShowTV show : day.getShowsTV()) {
            marks.add(show.isOnline());
        }
        return marks.toString();
    }

    /**
     * getDeclaredField searches only the object's own class, so a renamed field or one inherited
     * from a superclass makes this throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
