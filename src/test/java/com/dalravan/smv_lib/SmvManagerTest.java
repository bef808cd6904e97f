/*
 * Runs the library's SmvManager against the local backend server, which setUp starts and finish
 * shuts down for each test. Every test first calls startApp, which launches MainActivity and waits
 * until an access token is saved in the "mSharedPreference" file, then calls the manager. Results
 * come back on callbacks, so the tests poll with TestBackend.waitFor until a callback field is
 * set. They then check what the server recorded for each request kind through
 * BackendStandIn.records. Token lifetime, entitlement and one-off error answers are set on the
 * server before the calls they must affect.
 */
package com.dalravan.smv_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.TestBackend;
import com.dalravan.smv_lib.config.ConfigKey;
import com.dalravan.smv_lib.model.SMV_PageType;
import com.dalravan.smv_lib.model.SmvPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;

/** The smv_lib calls the app makes once MainActivity has its SmvManager. */
@RunWith(RobolectricTestRunner.class)
public class SmvManagerTest {

    /** What a token request delivered. */
    private static class Token implements SmvCallback.TokenCallback {
        /**
         * Stays null until onSuccess runs, so the tests wait for it to turn non-null; failed is
         * likewise the only trace of onError.
         */
        String value;
        boolean failed;

        @Override
        public void onSuccess(String token) {
            value = token;
        }

        @Override
        public void onError() {
            failed = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    private static SharedPreferences preferences() {
        // Opens the same preferences file the app saves its keys and tokens in, so tests can read
        // what the manager stored without asking the manager.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
    }

    /** Starts the app as its users do and returns the manager once the first token is stored. */
    private static SmvManager startApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() takes the activity through create, start and resume, but the first token arrives
        // later, so this polls the stored token rather than reading it at once.
        TestBackend.waitFor(() -> !preferences().getString("access_token", "").isEmpty());
        return MainActivity.smvManager;
    }

    @Test
    public void getAccessTokenCachedWhileValidElseFetched() throws Exception {
        BackendStandIn.setTokenLifetime(130);   // 30 s after the client's margin: less than a minute left
        SmvManager manager = startApp();
        String first = preferences().getString("access_token", "");
        // The startup token was issued with 130 s to live, close enough to expiry that the next
        // getAccessToken fetches again; from here on tokens last 3600 s, so the refetched one
        // stays cached.
        BackendStandIn.setTokenLifetime(3600);

        Token fetched = new Token();
        manager.getAccessToken(fetched);
        TestBackend.waitFor(() -> fetched.value != null);
        assertNotEquals(first, fetched.value);
        assertEquals(fetched.value, preferences().getString("access_token", ""));

        Token cached = new Token();
        manager.getAccessToken(cached);
        // Checked with no wait, so a token that is still valid must reach the callback before
        // getAccessToken returns.
        assertEquals(fetched.value, cached.value);
        // Two requests in all, the startup fetch and the refetch; the cached call added none.
        assertEquals(2, BackendStandIn.records("token").size());
    }

    @Test
    public void aNewTokenReplacesTheRefreshChecksOfTheEarlierOne() throws Exception {
        BackendStandIn.setTokenLifetime(130);   // each check a minute later renews
        SmvManager manager = startApp();
        Token second = new Token();
        manager.getAccessToken(second);
        TestBackend.waitFor(() -> second.value != null);

        // Idling the main looper 61 s runs the refresh checks due a minute ahead; if the first
        // token's check had survived, both would renew and the count would reach 4 instead of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestBackend.waitFor(() -> BackendStandIn.records("token").size() >= 3);
        // The wait only proves at least three; the pause and the second idle give any further
        // renewal time to arrive and run before the exact count is asserted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, BackendStandIn.records("token").size());
    }

    @Test
    public void msisdnTokenUsesTheHashOfNumberAndSalt() throws Exception {
        SmvManager manager = startApp();
        // SHA-256 over the number followed by the configured salt, encoded as UTF-8.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("0612345678" + SmvManager.config.get(ConfigKey.SMV_Salt)).getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as positive and %064x pads it to 64 hex digits, so a
        // digest that starts with byte 0x0a gives "0a..." rather than "a...".
        String hash = String.format("%064x", new BigInteger(1, digest));
        // The server accepts msisdn-ik only with this exact hash as its secret, so a token proves
        // the client hashed the same way.
        BackendStandIn.addCredentials("msisdn-ik", hash);

        Token token = new Token();
        manager.fetchAccessTokenWithMsisdn("msisdn-ik", "0612345678", token);
        TestBackend.waitFor(() -> token.value != null);
        List<Map<String, String>> sent = BackendStandIn.records("token");
        // The msisdn request is the last token record, after the startup fetch.
        assertEquals("msisdn_credentials", sent.get(sent.size() - 1).get("grant_type"));
        assertEquals(hash, sent.get(sent.size() - 1).get("secret"));
        // One msisdn token is saved under both preference keys.
        assertEquals(token.value, preferences().getString("access_token_msisdn", ""));
        assertEquals(token.value, preferences().getString("access_token", ""));

        Token refused = new Token();
        // Another number hashes differently, the server answers code 401, and the callback must
        // report an error.
        manager.fetchAccessTokenWithMsisdn("msisdn-ik", "0699999999", refused);
        TestBackend.waitFor(() -> refused.failed);
    }

    private static String consent(SmvManager manager) throws InterruptedException {
        // An array slot, because the anonymous callback can only capture effectively final locals;
        // it stays null until one of the two methods runs.
        String[] answer = new String[1];
        manager.checkConsent("1", new SmvCallback.ConsentCallback() {
            @Override
            public void onDenied() {
                answer[0] = "denied";
            }

            @Override
            public void onGranted() {
                answer[0] = "granted";
            }
        });
        TestBackend.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void checkConsentGrantedOnlyWithEntitlementAndToken() throws Exception {
        BackendStandIn.setTokenLifetime(130);   // every check fetches a token first
        SmvManager manager = startApp();
        // A valid token alone is not enough: without the entitlement the answer is denied.
        assertEquals("denied", consent(manager));
        BackendStandIn.setEntitlement(true);
        assertEquals("granted", consent(manager));
        // A 500 on the token request, used once, makes the next check deny even though the
        // entitlement is on.
        BackendStandIn.answerNext("token\\.php", 500, "{}");
        assertEquals("denied", consent(manager));
        // a refused token, then a failed re-registration
        BackendStandIn.answerNext("token\\.php", 200, "{\"code\":\"401\"}");
        // Queued answers are used once each, by the first request whose path matches, so this one
        // goes to the device registration that follows the 401.
        BackendStandIn.answerNext("/device/init/", 200, "{\"status\":\"error\"}");
        assertEquals("denied", consent(manager));
    }

    @Test
    public void firstStartSendsThePushToken() throws Exception {
        startApp();
        TestBackend.waitFor(() -> !BackendStandIn.records("notification_token").isEmpty());
        List<Map<String, String>> sent = BackendStandIn.records("notification_token");
        assertEquals(1, sent.size());
        assertFalse(sent.get(0).get("notification_token").isEmpty());
        // device_token carries the identity key that registration stored.
        assertEquals(preferences().getString("identity_key", ""), sent.get(0).get("device_token"));
    }

    private static SmvPage settings(SmvManager manager) throws InterruptedException {
        // The same array-slot pattern as consent; the wait also ends offline, because the callback
        // still delivers a page there.
        SmvPage[] page = new SmvPage[1];
        manager.fetchSettings("smv-lib-page", p -> page[0] = p);
        TestBackend.waitFor(() -> page[0] != null);
        return page[0];
    }

    @Test
    public void fetchSettingsDeliversTheParsedPageOrAnEmptyOne() throws Exception {
        SmvManager manager = startApp();
        SmvPage page = settings(manager);
        assertEquals("Series page", page.getTitle());
        assertEquals(SMV_PageType.SERIE, page.getType());
        assertEquals("Two episodes.", page.getHeader().getSynopsis());
        assertEquals(2, page.getItemList().size());

        TestBackend.offline(() -> {
            // Offline the callback still fires, with a page whose title is null and whose item
            // list is empty rather than null.
            SmvPage empty = settings(manager);
            assertNull(empty.getTitle());
            assertEquals(0, empty.getItemList().size());
        });
    }
}
