/*
 * Exercises the start-up path against BackendStandIn. It covers the first run's device
 * registration and token, reuse of stored keys, re-registration when a token is refused, the timed
 * token renewal, and the failure codes MainActivity shows in a dialog. Helpers write keys straight
 * into the app's preferences file and poll for the newest dialog. Idling the main looper 61
 * seconds ahead runs the app's next renewal check without waiting in real time.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.fragment.PaywallFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.podcast.MenuAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.BackendStandIn;

/**
 * App and MainActivity start, register the device against the backend and show the menu and VIDEOS;
 * a later run uses the stored keys; rejected tokens, malformed bodies and network errors reach the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    @Test
    public void firstRunRegistersThenShowsMenuAndVideos() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);

        // One registration and one token request on a first run, and the stored identity key must
        // be the one the backend recorded.
        assertEquals(1, BackendStandIn.records("device").size());
        assertEquals(1, BackendStandIn.records("token").size());
        SharedPreferences preferences = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
        assertEquals(BackendStandIn.records("device").get(0).get("identity_key"), preferences.getString("identity_key", ""));
        assertFalse(preferences.getString("access_token", "").isEmpty());
        RecyclerView menu = activity.findViewById(R.id.activity_main_menu);
        assertEquals(6, menu.getAdapter().getItemCount());
        // The session statistic arrives after start-up, so it is polled for rather than asserted
        // at once.
        TestBackend.waitFor(() -> BackendStandIn.records("statistic").stream().anyMatch(r -> "endpoint-session".equals(r.get("type"))));
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
    }

    private static void storeKeys(String identityKey, String secret) {
        // commit writes synchronously, so the keys are in place before the activity reads them.
        // The endpoint key is derived; for example, "ik-stored" gives "ek-ik-stored".
        preferences().edit().putString("identity_key", identityKey).putString("identity_secret", secret)
                .putString("endpoint_key", "ek-" + identityKey).commit();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until MainActivity shows the failure with this code. */
    private static void waitForFailure(String code) throws InterruptedException {
        TestBackend.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The whole message must equal the code string, leading space included. String.valueOf
            // turns a missing message into "null", which never matches.
            return dialog != null && dialog.isShowing() && code.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    @Test
    public void laterRunUsesStoredKeys() throws Exception {
        // The backend knows these credentials, so no registration should happen.
        BackendStandIn.addCredentials("ik-stored", "secret-stored");
        storeKeys("ik-stored", "secret-stored");
        MainActivity activity = start();
        TestBackend.waitFor(() -> !preferences().getString("access_token", "").isEmpty());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        assertEquals(0, BackendStandIn.records("device").size());
        assertEquals("ik-stored", BackendStandIn.records("token").get(0).get("identity_key"));
    }

    @Test
    public void rejectedTokenReRegistersOnceThenFails() throws Exception {
        storeKeys("ik-unknown", "secret-unknown");
        BackendStandIn.setTokenLifetime(130);   // 30 s after the client's margin: renewed at the first check
        start();
        TestBackend.waitFor(() -> !preferences().getString("access_token", "").isEmpty());
        // Two token requests: the first, made with keys the backend does not know, is refused. A
        // registration follows, and the second request succeeds with the new identity key.
        assertEquals(2, BackendStandIn.records("token").size());
        assertEquals(BackendStandIn.records("device").get(0).get("identity_key"), preferences().getString("identity_key", ""));

        BackendStandIn.reset();                 // the backend forgets the new device too
        // The renewal run by this idle gets its token refused and ends in -33. No new device
        // record appears, so re-registration is not retried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitForFailure(" (-33)");
        assertEquals(0, BackendStandIn.records("device").size());
    }

    @Test
    public void rejectedTokenOnLiveTapReRegistersThenAnswersTheTap() throws Exception {
        BackendStandIn.setTokenLifetime(130);   // less than a minute left: the tap fetches a token
        MainActivity activity = start();
        TestBackend.waitFor(() -> !preferences().getString("access_token", "").isEmpty());
        BackendStandIn.reset();                 // the backend forgets the device: the tap's token is refused
        // The tap needs a fresh token, which is refused. One registration follows, and the tap
        // still ends on the paywall.
        activity.displayView(MenuAdapter.MenuSection.LIVE);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof PaywallFragment);
        assertEquals(1, BackendStandIn.records("device").size());
    }

    @Test
    public void failuresReachTheUserWithTheirCodes() throws Exception {
        // Each case queues the next answer for a path and then starts a fresh activity; here the
        // body reports an error status.
        BackendStandIn.answerNext("/device/init/", 200, "{\"status\":\"error\"}");
        start();
        waitForFailure(" (-23)");

        TestBackend.start();
        // An ok status with nothing else gives a different code.
        BackendStandIn.answerNext("/device/init/", 200, "{\"status\":\"ok\"}");
        start();
        waitForFailure(" (-22)");

        TestBackend.start();
        // The network is down during registration.
        TestBackend.offline(() -> {
            start();
            waitForFailure(" (-21)");
        });

        // a token rejected with an HTTP 401, then a malformed token body after the re-registration
        TestBackend.start();
        BackendStandIn.answerNext("token\\.php", 401, "{\"code\":\"401\"}");
        BackendStandIn.answerNext("token\\.php", 200, "{\"code\":\"200\"}");
        start();
        // The 401 leads to a re-registration. The following 200 body carries no token and fails
        // with -32.
        waitForFailure(" (-32)");
        assertEquals(2, BackendStandIn.records("device").size());

        // the background renewal meets a network error
        TestBackend.start();
        // Cleared so that this run registers from scratch.
        preferences().edit().clear().commit();
        BackendStandIn.setTokenLifetime(130);
        start();
        TestBackend.waitFor(() -> !preferences().getString("access_token", "").isEmpty());
        TestBackend.offline(() -> {
            // The network is down while the looper runs the renewal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            waitForFailure(" (-31)");
        });
    }

    @Test
    public void refreshRenewsTheTokenOnlyWhenLessThanAMinuteRemains() throws Exception {
        BackendStandIn.setTokenLifetime(130);
        start();
        TestBackend.waitFor(() -> !preferences().getString("access_token", "").isEmpty());
        String first = preferences().getString("access_token", "");
        BackendStandIn.setTokenLifetime(3600);
        // Sixty-one seconds on, the first 130-second token is renewed, and the new token lasts
        // 3600 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestBackend.waitFor(() -> !first.equals(preferences().getString("access_token", "")));

        // Another 61 seconds still leaves well over a minute on the new token, so no request is
        // made. The sleep and idle give a late request time to arrive before the count of two is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, BackendStandIn.records("token").size());
    }
}
