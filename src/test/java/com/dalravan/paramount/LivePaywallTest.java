/*
 * Exercises LIVE TV from MainActivity. Without entitlement, the LIVE choice lands on
 * PaywallFragment. From there the tests redeem coupons, answer billing through an injected
 * BillingHelper and feed purchases in through onPurchasesUpdated. Server outcomes are arranged
 * with BackendStandIn's addCoupon, addPurchase and answerNext, and read back from its coupon,
 * token and receipt records. A granted entitlement ends in waitForLivePlayer, which checks the
 * started intent targets ExoPlayerActivtiy with the live flag and LIVE_URI.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dalravan.paramount.fragment.PaywallFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.utils.BillingHelper;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;

/** LIVE TV behind the consent check, and the paywall's coupon, subscriptions and receipts. */
@RunWith(RobolectricTestRunner.class)
public class LivePaywallTest {
    /**
     * The HLS playlist address that both the player intent and its media item must carry.
     */
    private static final String LIVE_URI = "https://content.streamco.example/clients/paramount/live/index.m3u8";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    private PaywallFragment tapLive() throws Exception {
        activity.displayView(MenuAdapter.MenuSection.LIVE);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof PaywallFragment);
        return (PaywallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** Waits for the next started activity, which must be the live player. */
    private Intent waitForLivePlayer() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it popped. Each returned intent is
        // removed, so later calls see only later starts.
        TestBackend.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ExoPlayerActivtiy.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("isLive", false));
        assertEquals(LIVE_URI, started[0].getDataString());
        return started[0];
    }

    /** Waits for the answer that ends a request shown by the progress dialog (the latest dialog now). */
    private AlertDialog answerAfterProgress() throws Exception {
        // At this moment the latest dialog is the progress dialog. Once it closes, the latest
        // dialog is the answer, or the progress dialog itself if no answer dialog appeared.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TestBackend.waitFor(() -> !progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text null, so an absent title fails as a
        // mismatch rather than an exception.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void liveTvWithoutEntitlementShowsPaywall() throws Exception {
        tapLive();
        // Landing on the paywall with no started activity means the player was not launched.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Sends the code from the keyboard and returns the dialog that answers it. */
    private AlertDialog redeem(EditText field, String code) throws Exception {
        field.setText(code);
        // IME_ACTION_SEND submits the code as the keyboard's send key would; the other tests use
        // the submit button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return answerAfterProgress();
    }

    @Test
    public void emptyUnknownAndUsedCouponsShowInvalidCoupon_nonJsonBodyOnlyClosesProgress() throws Exception {
        PaywallFragment paywall = tapLive();
        EditText field = paywall.getView().findViewById(R.id.coupon_code_edit_text);
        AlertDialog dialog = redeem(field, "");
        assertEquals("Code invalide", title(dialog));
        assertEquals(activity.getString(R.string.coupon_invalid_errror_message), String.valueOf(shadowOf(dialog).getMessage()));
        // The coupon request must carry the stored endpoint_key, read here from BackendStandIn's
        // coupon records.
        assertEquals(activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE).getString("endpoint_key", ""),
                BackendStandIn.records("coupon").get(0).get("endpoint_key"));
        // PROMO1 is unknown. GIFT succeeds once after addCoupon and is refused the second time
        // because it has been used.
        assertEquals("Code invalide", title(redeem(field, "PROMO1")));
        BackendStandIn.addCoupon("GIFT");
        assertEquals("Succès", title(redeem(field, "GIFT")));
        assertEquals("Code invalide", title(redeem(field, "GIFT")));

        // With a plain-text 500 body, the progress dialog shows and then closes with no answer
        // dialog after it, so the latest dialog is still the progress one.
        BackendStandIn.answerNext("/endpoint/coupon/", 500, "Internal error");
        paywall.getView().findViewById(R.id.btn_submit).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        assertEquals(progress, answerAfterProgress());
    }

    @Test
    public void acceptedCouponShowsSuccess_okGoesBack_freshTokenPlaysLiveHlsStream() throws Exception {
        PaywallFragment paywall = tapLive();
        BackendStandIn.addCoupon("GIFT");
        // Token requests are counted first so that exactly one new token can be required after OK.
        int tokens = BackendStandIn.records("token").size();
        ((EditText) paywall.getView().findViewById(R.id.coupon_code_edit_text)).setText("GIFT");
        paywall.getView().findViewById(R.id.btn_submit).performClick();
        AlertDialog dialog = answerAfterProgress();
        assertEquals("Succès", title(dialog));

        // OK must put VideoListFragment back in the container, fetch one fresh token and start the
        // live player.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = waitForLivePlayer();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        assertEquals(tokens + 1, BackendStandIn.records("token").size());

        // Builds the player from the very intent MainActivity started. Live mode shows
        // exo_duration_live and hides exo_duration.
        ExoPlayerActivtiy player = Robolectric.buildActivity(ExoPlayerActivtiy.class, intent).setup().get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.exo_duration_live).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.exo_duration).getVisibility());
        // Idling lets the player's posted setup run before its current media item is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaItem item = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer().getCurrentMediaItem();
        assertEquals(LIVE_URI, item.playbackProperties.uri.toString());
        assertEquals("application/x-mpegURL", item.playbackProperties.mimeType);
        Player live = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        // Keeps TestBackend's clock running until the stream is prepared and the player reports
        // STATE_READY.
        TestBackend.runClock(() -> live.getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void priceButtonWithoutBillingShowsSetupAlert() throws Exception {
        // With the fragment's own billingHelper, tapping a price shows the billing-setup error
        // alert instead of starting a purchase.
        PaywallFragment paywall = tapLive();
        paywall.getView().findViewById(R.id.btn_1y).performClick();
        assertEquals("Erreur: " + activity.getString(R.string.error_in_app_billing_api_setup),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Billing answering: the helper's replies come from the test, purchases go through the paywall's buttons. */
    @Test
    public void inventoryFillsButtons_emptyListShowsError_ownedSkuIsReplaced_releasedOnDestroy() throws Exception {
        PaywallFragment paywall = tapLive();
        List<SkuDetails> answer = new ArrayList<>();
        List<String> launched = new ArrayList<>();
        boolean[] released = new boolean[1];
        // This subclass is always ready and answers each inventory query with the current contents
        // of answer and code 0. It records launches as productId, old SKUs and type, and notes
        // release.
        BillingHelper helper = new BillingHelper(activity, paywall) {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void queryInventory(String type, List<String> ids, InventoryCallback callback) {
                callback.onInventoryResult(0, answer);
            }

            @Override
            public void launchPurchaseFlow(String productId, List<String> oldSkus, String type) {
                launched.add(productId + " " + oldSkus + " " + type);
            }

            @Override
            public void release() {
                released[0] = true;
            }
        };
        Field field = PaywallFragment.class.getDeclaredField("billingHelper");
        field.setAccessible(true);
        field.set(paywall, helper);

        // An empty list is treated as an error even with code 0, and the message ends with that
        // code.
        paywall.queryInventory();
        String error = "Erreur: " + activity.getString(R.string.error_query_inventory) + " 0";
        assertEquals(error, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        answer.add(new SkuDetails("{\"productId\":\"com.dalravan.paramount.1m\",\"type\":\"subs\",\"price\":\"4,99 €\"}"));
        answer.add(new SkuDetails("{\"productId\":\"com.dalravan.paramount.1y\",\"type\":\"subs\",\"price\":\"49,99 €\"}"));
        paywall.queryInventory();
        Button monthly = paywall.getView().findViewById(R.id.btn_1m);
        Button yearly = paywall.getView().findViewById(R.id.btn_1y);
        assertEquals("4,99 €", monthly.getText().toString());
        assertEquals("49,99 €", yearly.getText().toString());

        // The first launch has null old SKUs. After onPurchasesUpdated reports the monthly
        // purchase, buying yearly passes monthly as the SKU to replace.
        monthly.performClick();
        paywall.onPurchasesUpdated(Collections.singletonList(purchase("com.dalravan.paramount.1m", "t1")));
        yearly.performClick();
        assertEquals(Arrays.asList("com.dalravan.paramount.1m null subs", "com.dalravan.paramount.1y [com.dalravan.paramount.1m] subs"), launched);

        // Switching to VIDEOS removes the paywall, and its teardown must release the helper.
        activity.displayView(MenuAdapter.MenuSection.VIDEOS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(released[0]);
    }

    /**
     * Builds a purchased-state item with a fixed signature. The token serves both as the purchase
     * token and as the order id suffix.
     */
    private static Purchase purchase(String sku, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1}", "signature");
    }

    @Test
    public void refusedReceiptShowsError_noUdidPostsNothing() throws Exception {
        PaywallFragment paywall = tapLive();
        SharedPreferences preferences = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
        // The udid is removed only for the first purchase and restored before the second. Every
        // recorded receipt must match the second purchase, which shows the first one posted
        // nothing.
        String udid = preferences.getString("udid", "");
        preferences.edit().remove("udid").commit();
        paywall.onPurchasesUpdated(Collections.singletonList(purchase("com.dalravan.paramount.1m", "no-udid")));
        preferences.edit().putString("udid", udid).commit();
        Purchase purchase = purchase("com.dalravan.paramount.1y", "t2");
        paywall.onPurchasesUpdated(Collections.singletonList(purchase));
        // t2 was never registered with addPurchase, so its receipt is refused and the error dialog
        // appears.
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Code invalide", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(activity.getString(R.string.error_purchase), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(BackendStandIn.records("receipt").isEmpty());
        for (Map<String, String> receipt : BackendStandIn.records("receipt")) {
            assertEquals("google", receipt.get("store_name"));
            // The receipt content is the purchase's original JSON in Base64 without line breaks,
            // sent with store_name google.
            assertEquals(Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP), receipt.get("receipt_content"));
        }
    }

    @Test
    public void verifiedPurchaseShowsSuccess_thenFreshTokenLaunchesLiveOnce() throws Exception {
        PaywallFragment paywall = tapLive();
        // Registers t3 so its receipt is accepted.
        BackendStandIn.addPurchase("t3");
        int tokens = BackendStandIn.records("token").size();
        paywall.onPurchasesUpdated(Collections.singletonList(purchase("com.dalravan.paramount.1m", "t3")));
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Succès", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLivePlayer();
        // Waits for at least two new token requests. Then about 25 × 20 ms = 500 ms of looper runs
        // give any late second launch time to be recorded, and none may be.
        TestBackend.waitFor(() -> BackendStandIn.records("token").size() >= tokens + 2);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
