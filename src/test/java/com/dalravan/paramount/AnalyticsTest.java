/*
 * Drives the app and the analytics layer under Robolectric and checks what reaches each platform.
 * The sources checked are BackendStandIn's statistic records, the library's send-time log lines,
 * Google Analytics tracker hits, Firebase events and Matomo callback lines caught through Timber.
 * One test walks a real session that starts from a notification tap. One initializes SmvManager by
 * hand to check buffering before init and the platform switches. One drives the activity lifecycle
 * to check the five-minute background rule. Each test starts with TestBackend.start and ends with
 * TestBackend.finish.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.fragment.InfoWebFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.fragment.WebStoryFragment;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.smv_lib.SmvCallback;
import com.dalravan.smv_lib.SmvManager;
import com.dalravan.smv_lib.analytics.LocalAnalyticsStrategy;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.config.ConfigKey;
import com.dalravan.smv_lib.config.ConfigLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import backend.BackendStandIn;
import timber.log.Timber;

/** Analytics buffered before the library is initialised, then sent to every enabled platform. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The list is filled from logging callbacks and read by the test; a copy-on-write list keeps
     * additions from other threads from clashing with iteration.
     */
    private final List<String> matomoHits = new CopyOnWriteArrayList<>();
    private App app;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = (App) RuntimeEnvironment.getApplication();
        // Removes earlier trees so that only this one collects the Matomo lines. tearDown removes
        // it again so it does not fill a later test's list.
        Timber.uprootAll();
        Timber.plant(new Timber.Tree() {   // sees what the Matomo strategy's own tracking callback logs for each hit
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (message.startsWith("Tracker.Callback.onTrack")) {
                    matomoHits.add(message);
                }
            }
        });
    }

    @After
    public void tearDown() {
        Timber.uprootAll();
        TestBackend.finish();
    }

    /** Statistics the backend stand-in received, by type, as resource / id / action. */
    private static List<String> stats(String type) {
        // Picks resource_value, else id, else action, so each record reduces to one word. Sorting
        // makes the assertions independent of arrival order.
        return BackendStandIn.records("statistic").stream().filter(r -> type.equals(r.get("type")))
                .map(r -> r.getOrDefault("resource_value", r.getOrDefault("id", r.get("action")))).sorted().collect(Collectors.toList());
    }

    /** Statistics the Dalravan strategy sent (its log line at send time), in order. */
    private static List<String> sent() {
        // Lines come in send order, which lets a test check that the session line precedes the
        // replayed screen.
        return ShadowLog.getLogsForTag("SmvDalravanStrategy").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private List<Bundle> firebaseEvents(int from) {
        // subList starts at the caller's earlier count, so only bundles logged after that point
        // are returned; each pair's first element is dropped.
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getEvents();
        return events.subList(from, events.size()).stream().map(p -> p.second).collect(Collectors.toList());
    }

    @Test
    public void appStartTwoSectionsAndVodReachEveryPlatform() throws Exception {
        int firebaseBefore = FirebaseAnalytics.getInstance(app).getEvents().size();
        Intent tap = new Intent(app, MainActivity.class).setAction("notification").putExtra("message", "Bienvenue");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();   // started from a push notification
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        RecyclerView grid = activity.findViewById(R.id.itemPagesRV);
        TestBackend.waitFor(() -> grid.getChildCount() > 0);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();   // plays VOD b1
        activity.displayView(MenuAdapter.MenuSection.PARAMOUNT_STORY);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof WebStoryFragment);
        activity.displayView(MenuAdapter.MenuSection.INFOS);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof InfoWebFragment);

        // Six records: one session, three views (videos, story, infos), one VOD and one
        // notification open.
        TestBackend.waitFor(() -> BackendStandIn.records("statistic").size() == 6);
        assertEquals(List.of("new"), stats("endpoint-session"));
        assertEquals(List.of("infos", "paramount_story", "videos"), stats("view"));
        assertEquals(List.of("b1"), stats("vod"));
        assertEquals(List.of("open"), stats("notification"));
        String endpointKey = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE).getString("endpoint_key", "");
        // Every statistic must carry the endpoint key that registration stored.
        assertTrue(BackendStandIn.records("statistic").stream().allMatch(r -> endpointKey.equals(r.get("endpoint_key"))));

        List<com.google.android.gms.analytics.Tracker> trackers = GoogleAnalytics.getInstance(app).getTrackers();
        // The last tracker is taken as the app's. &t is the hit type, &cd the screen name, &ec the
        // event category and &el the label; a VOD label starts with its id in parentheses.
        List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getHits();
        assertTrue(hits.stream().anyMatch(h -> "screenview".equals(h.get("&t")) && "infos".equals(h.get("&cd"))));
        assertTrue(hits.stream().anyMatch(h -> "videos".equals(h.get("&ec")) && h.get("&el").startsWith("(b1) ")));
        assertTrue(hits.stream().anyMatch(h -> "notification".equals(h.get("&ec"))));
        List<Bundle> firebase = firebaseEvents(firebaseBefore);
        assertTrue(firebase.stream().anyMatch(b -> "paramount_story".equals(b.getString(FirebaseAnalytics.Param.ITEM_ID))));
        assertTrue(firebase.stream().anyMatch(b -> "vod".equals(b.getString(FirebaseAnalytics.Param.CONTENT_TYPE))));
        // Every Matomo hit must carry the same site id. The checks below match the screen URL and
        // the "category : action" event text.
        assertTrue(matomoHits.stream().allMatch(h -> h.contains("idsite=1")));
        assertTrue(matomoHits.stream().anyMatch(h -> h.contains("url=infos")));
        assertTrue(matomoHits.stream().anyMatch(h -> h.contains("event_action=videos : play")));
        assertTrue(matomoHits.stream().anyMatch(h -> h.contains("event_action=notification : open")));
    }

    @Test
    public void beforeInitSessionsAndScreensAreBufferedThenReplayedOnceToEnabledPlatformsOnly() throws Exception {
        // A config copy with Google and Matomo switched off, so only the backend and Firebase
        // should receive anything.
        HashMap<ConfigKey, Object> config = ConfigLoader.loadConfig(app);
        config.put(ConfigKey.SMV_Analytics_Google, false);
        config.put(ConfigKey.SMV_Analytics_Matomo, false);
        int trackersBefore = GoogleAnalytics.getInstance(app).getTrackers().size();
        int firebaseBefore = FirebaseAnalytics.getInstance(app).getEvents().size();
        // An array, so the anonymous callback can increment it.
        int[] initialized = {0};
        SmvCallback callback = new SmvCallback() {
            @Override
            public void onInitialized(SmvManager instance) {
                initialized[0]++;
            }

            @Override
            public void onFailure(Error error) {
            }
        };
        SmvManager.initialize(app, app.getRequestQueue(), app.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE), config, callback);
        SmvAnalytics analytics = SmvAnalytics.Companion.getInstance();
        // Until init completes, logs go to the local buffering strategy.
        assertTrue(analytics.getCurrentSmvLibState() instanceof LocalAnalyticsStrategy);
        // Only sessions and screens survive buffering: the VOD, event and notification below are
        // dropped, as their labels say. The screen name comes out normalised as "home_page".
        analytics.logScreenName("Home Page");
        analytics.logVod("7", "dropped");
        analytics.logEvent("radio", "play", "dropped");
        analytics.logOpenByNotification();

        TestBackend.waitFor(() -> initialized[0] == 1);
        List<String> sent = sent();
        // The session comes first, then the replayed screen.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("type=endpoint-session"));
        assertTrue(sent.get(1), sent.get(1).contains("resource_value=home_page"));
        // A second initialize still calls back but replays nothing, so the count of sent lines
        // stays at two.
        SmvManager.initialize(app, app.getRequestQueue(), app.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE), config, callback);
        assertEquals(2, initialized[0]);
        assertEquals(2, sent().size());
        analytics.logLive("3", "News");

        // Three records: the session, the home_page view and the live channel logged after init.
        TestBackend.waitFor(() -> BackendStandIn.records("statistic").size() == 3);
        assertEquals(List.of("home_page"), stats("view"));
        assertEquals(List.of("3"), stats("live"));
        // No new tracker and no Matomo hits show that the disabled platforms were never set up.
        // Firebase got the replayed screen and the live event, whose item id is "(3) News".
        assertEquals(trackersBefore, GoogleAnalytics.getInstance(app).getTrackers().size());
        assertTrue(matomoHits.isEmpty());
        List<Bundle> firebase = firebaseEvents(firebaseBefore);
        assertEquals(2, firebase.size());
        assertEquals("home_page", firebase.get(0).getString(FirebaseAnalytics.Param.ITEM_ID));
        assertEquals("(3) News", firebase.get(1).getString(FirebaseAnalytics.Param.ITEM_ID));
    }

    @Test
    public void comingBackAfterFiveMinutesInBackgroundStartsANewSession() throws Exception {
        // Registered by hand, so the test holds the instance whose private backgroundExpiry it
        // reads and rewrites by reflection.
        SmvManager.ActivityTracker tracker = new SmvManager.ActivityTracker();
        app.registerActivityLifecycleCallbacks(tracker);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        Field expiry = SmvManager.ActivityTracker.class.getDeclaredField("backgroundExpiry");
        expiry.setAccessible(true);

        controller.pause().stop();
        // Going to the background sets the expiry five minutes (300,000 ms) ahead. The lower bound
        // allows up to a second between stop and this read.
        long window = ((java.util.Date) expiry.get(tracker)).getTime() - System.currentTimeMillis();
        assertTrue(window > 299_000 && window <= 300_000);
        // Coming back before the expiry keeps the single session from start-up.
        controller.restart().resume();
        assertEquals(1, sent().stream().filter(m -> m.contains("type=endpoint-session")).count());

        controller.pause().stop();
        // java.sql.Date is a java.util.Date, so the field accepts it as a time one millisecond in
        // the past.
        expiry.set(tracker, new java.sql.Date(System.currentTimeMillis() - 1));   // five minutes have gone by
        controller.restart().resume();
        assertEquals(2, sent().stream().filter(m -> m.contains("type=endpoint-session")).count());
        TestBackend.waitFor(() -> stats("endpoint-session").size() == 2);

        // the TV guide is open when the app goes to the background, and the app comes back into it
        controller.pause();
        // EpgActivity starts over MainActivity before MainActivity stops, so the app stays in the
        // foreground until the guide itself stops.
        ActivityController<EpgActivity> guide = Robolectric.buildActivity(EpgActivity.class).setup();
        controller.stop();
        guide.pause().stop();
        expiry.set(tracker, new java.sql.Date(System.currentTimeMillis() - 1));
        guide.restart().resume();
        // Resuming a different activity from the one that went to the background still opens a new
        // session.
        assertEquals(3, sent().stream().filter(m -> m.contains("type=endpoint-session")).count());
    }
}
