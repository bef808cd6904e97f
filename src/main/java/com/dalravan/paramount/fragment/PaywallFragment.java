/*
 * Shows the subscription screen, where the user can either redeem a coupon code against a remote
 * endpoint or buy a monthly or yearly subscription through BillingHelper, and reports each outcome
 * in a dialog. onCreateView must run first, because it sets activity, app and billingHelper, which
 * the other methods use. For coupons, the edit text's send action or the submit button calls
 * redeemCoupon, which posts a Volley request and passes both reply and error bodies to
 * showCouponResult. For purchases, queryInventory fills the two buttons with prices and product
 * ids, and subscribe launches billing. onPurchasesUpdated then records the owned skus and sends
 * each receipt to verifyReceipt, whose "ok" reply opens showSuccessDialog.
 */
package com.dalravan.paramount.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalravan.paramount.App;
import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.R;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.paramount.utils.BillingHelper;
import com.dalravan.paramount.utils.ErrorCodes;
import com.dalravan.smv_lib.UrlFactory;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.config.SmvUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaywallFragment
        extends Fragment
        implements BillingHelper.BillingListener {
    private static final String TAG = PaywallFragment.class.getSimpleName();
    /**
     * Holds the last coupon text submitted; it is set just before each redeemCoupon call.
     */
    private String couponCode;
    /**
     * Holds the spinner of the latest redemption. The response handlers read this field when they
     * run, not when the request was made.
     */
    ProgressDialog progressDialog;
    private App app;
    /**
     * Package-private because PurchaseCompletionCallback and PurchaseDismissCallback reach the
     * host activity through it; it is set in onCreateView.
     */
    Activity activity;
    private BillingHelper billingHelper;
    private Button monthlyButton;
    private String monthlyProductId;
    private Button yearlyButton;
    private String yearlyProductId;
    /**
     * Stays null until onPurchasesUpdated first runs. subscribe uses null to choose a fresh
     * purchase over replacing the owned skus.
     */
    private ArrayList<String> purchasedSkus = null;

    /**
     * Builds the coupon endpoint by appending the identity key stored in shared preferences as the
     * last path segment. The multi-argument URI constructor percent-escapes characters that are
     * not legal in a path. Example: key abc gives the path /v1/endpoint/coupon/abc on the https
     * host.
     */
    protected String getCouponUrl() {
        URI uri = null;
        try {
            String identityKey = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE).getString("identity_key", "");
            uri = new URI("https", "api.streaming.example", "/v1/endpoint/coupon/" + identityKey, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri.toString();
    }

    /**
     * Sends the coupon code and the stored endpoint key as a JSON body to getCouponUrl() on the
     * app's Volley queue, showing a progress dialog until a reply or an error arrives. Because a
     * body is given, this JsonObjectRequest constructor sends a POST.
     */
    private void redeemCoupon(String couponCode) {
        Context context = activity.getApplicationContext();
        progressDialog = new ProgressDialog(activity);
        String message = getResources().getString(R.string.volley_fetching_message);
        progressDialog.setMessage(message);
        progressDialog.show();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
        Map map = new HashMap();
        map.put("coupon_code", couponCode);
        map.put("endpoint_key", sharedPreferences.getString("endpoint_key", ""));
        JsonObjectRequest request = new JsonObjectRequest(getCouponUrl(), new JSONObject(map),
                ((JSONObject jsonObject) -> {
                    Log.d(TAG, jsonObject.toString());
                    activity.getWindow().setSoftInputMode(3);
                    progressDialog.dismiss();
                    showCouponResult(jsonObject);
                }),
                (VolleyError volleyError) -> {
                    Log.d(TAG, "Error coupon");
                    JSONObject errorJsonObject = null;
                    try {
                        // The error body is parsed as JSON and shown through the same result
                        // dialog. If it isn't JSON, only the progress dialog is dismissed and no
                        // message appears; likewise with no response at all (timeout, no connection).
                        if (volleyError.networkResponse != null) {
                            errorJsonObject = new JSONObject(new String(volleyError.networkResponse.data));
                            showCouponResult(errorJsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                });

        // The request runs asynchronously and Volley delivers both handlers on the main thread
        // later, so this method returns before any dialog changes.
        app.getRequestQueue().add(request);
    }

    /**
     * Tells the user the subscription is active and installs a token callback on smvManager.
     * Pressing OK sets PurchaseCompletionCallback, and the dismissal that follows OK replaces it
     * with PurchaseDismissCallback. After OK, the dismiss callback is therefore the one left
     * installed.
     */
    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2131820546);
        builder.setTitle(R.string.success);
        builder.setMessage(R.string.subcription_activation_success_message);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            MainActivity.smvManager.setCallback(new PurchaseCompletionCallback(PaywallFragment.this));
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(dialogInterface -> {
            MainActivity.smvManager.setCallback(new PurchaseDismissCallback(PaywallFragment.this));
        });

        // For a finishing activity no dialog appears, so neither callback gets installed.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Lists the two subscription product ids asked of the store. queryInventory maps them to the
     * buttons by their last two characters.
     */
    private List<String> subscriptionProductIds() {
        List<String> subs = new ArrayList<>();
        subs.add("com.dalravan.paramount.1m");
        subs.add("com.dalravan.paramount.1y");
        return subs;
    }

    /**
     * billingHelper is created in onCreateView(...), which may not have run, hence the null check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.release();
        }
    }

    /**
     * Starts the store purchase flow for productId. A null id, which means inventory was not
     * loaded or failed, or a helper that is not ready, shows the setup error alert instead. After
     * any purchase report, the owned skus are passed so the flow replaces them.
     */
    public void subscribe(String productId) {
        if (productId != null && billingHelper.isReady()) {
            //need to check if upgrade or just purchase
            if (purchasedSkus == null) {
                billingHelper.launchPurchaseFlow(productId, "subs");
            } else {
                //user already have a sku so we need to replace it
                billingHelper.launchPurchaseFlow(productId, purchasedSkus, "subs");
            }
        } else {
            logError(getString(R.string.error_in_app_billing_api_setup));
        }

    }

    @Override
    public void queryInventory() {
        // Asks the store for details of both subscription ids. Response code 0 with a non-empty
        // list counts as success. On success, each button shows its localized price and its
        // product id is kept for the click handler. An id ending in neither 1m nor 1y is ignored.
        // Any other outcome shows an alert that includes the response code.
        billingHelper.queryInventory("subs", subscriptionProductIds(), (int responseCode, List<SkuDetails> skuDetailsList) -> {
            if (responseCode == 0 && skuDetailsList.size() > 0) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails != null) {
                        // Only the last two characters decide the button:
                        // "com.dalravan.paramount.1y" gives "1y". Ids shorter than two characters
                        // would make substring throw.
                        if (skuDetails.getSku().substring(skuDetails.getSku().length() - 2).equals("1m")) {
                            Log.d(TAG, "btn_1m " + skuDetails.getPrice());
                            monthlyButton.setText(skuDetails.getPrice());
                            Log.d(TAG, "Query inventory product1m " + skuDetails.getSku());
                            monthlyProductId = skuDetails.getSku();
                        } else if (skuDetails.getSku().substring(skuDetails.getSku().length() - 2).equals("1y")) {
                            yearlyButton.setText(skuDetails.getPrice());
                            Log.d(TAG, "btn_1y " + skuDetails.getPrice());
                            Log.d(TAG, "Query inventory product1y " + skuDetails.getSku());
                            yearlyProductId = skuDetails.getSku();
                        }
                    }
                }
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            } else {
                logError(getString(R.string.error_query_inventory) + " " + responseCode);
            }
        });
    }

    /**
     * Turns a coupon reply into a dialog. Status "error" gives the invalid-coupon message with a
     * plain OK. Any other status gives success, and its OK goes back with onBackPressed. A null
     * reply shows no dialog and switches MainActivity to the videos section instead.
     */
    private void showCouponResult(JSONObject jsonObject) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2131820546);

        if (jsonObject != null) {
            try {
                String status = jsonObject.getString("status");
                if (status.equals("error")) {
                    builder.setPositiveButton("OK", null);
                    // A code that ErrorCode does not define makes valueOf throw
                    // IllegalArgumentException. The catch below then shows the same invalid-coupon
                    // text.
                    ErrorCodes.ErrorCode errorCode = ErrorCodes.ErrorCode.valueOf(jsonObject.getString("code"));

                    if (errorCode != null) {
                        // Every branch, the default included, sets the same invalid-coupon title
                        // and message.
                        switch (errorCode) {
                            case ER_ENDPOINT_NOT_FOUND:
                                builder.setTitle(activity.getResources().getString(R.string.invalid_coupon));
                                builder.setMessage(activity.getResources().getString(R.string.coupon_invalid_errror_message));
                                break;
                            case ER_COUPON_NOT_FOUND:
                                builder.setTitle(activity.getResources().getString(R.string.invalid_coupon));
                                builder.setMessage(activity.getResources().getString(R.string.coupon_invalid_errror_message));
                                break;
                            case ER_COUPON_NOT_VALID:
                                builder.setTitle(activity.getResources().getString(R.string.invalid_coupon));
                                builder.setMessage(activity.getResources().getString(R.string.coupon_invalid_errror_message));
                                break;
                            case ER_COUPON_MISSING:
                                builder.setTitle(activity.getResources().getString(R.string.invalid_coupon));
                                builder.setMessage(activity.getResources().getString(R.string.coupon_invalid_errror_message));
                                break;
                            default:
                                builder.setTitle(activity.getResources().getString(R.string.invalid_coupon));
                                builder.setMessage(activity.getResources().getString(R.string.coupon_invalid_errror_message));
                                break;
                        }
                    }
                } else {
                    builder.setTitle(activity.getResources().getString(R.string.success));
                    builder.setMessage(activity.getResources().getString(R.string.subcription_activation_success_message));
                    builder.setPositiveButton("OK", (dialogInterface, i) -> {
                        getActivity().onBackPressed();
                    });
                    // Dismissal also follows OK, so RetryListener is installed after the
                    // onBackPressed call.
                    builder.setOnDismissListener(dialogInterface -> {
                        MainActivity mainActivity = (MainActivity) activity;
                        MainActivity.smvManager.setCallback(new RetryListener(this, mainActivity));
                    });
                }
            } catch (Exception e) {
                // Reached when status or code is missing, since getString throws, or when the code
                // is unknown. This dialog has no button set.
                builder.setTitle(activity.getResources().getString(R.string.invalid_coupon));
                builder.setMessage(activity.getResources().getString(R.string.coupon_invalid_errror_message));
                e.printStackTrace();
            } finally {
                // Runs after the catch too, so any non-null reply, well formed or not, shows a
                // dialog.
                builder.show();
            }

        } else {
            ((MainActivity) activity).displayView(MenuAdapter.MenuSection.VIDEOS);
        }
    }


    /**
     * Inflates the layout, wires the coupon field, the submit button and both subscription
     * buttons, then sets app and creates billingHelper. activity is assigned first because every
     * listener wired here uses it when it fires.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_paywall, viewGroup, false);
        activity = getActivity();
        EditText editText = view.findViewById(R.id.coupon_code_edit_text);

        editText.setCursorVisible(true);
        // The keyboard's send action redeems the typed code and hides the keyboard. Returning true
        // consumes the action; other actions return false and keep their default handling.
        editText.setOnEditorActionListener((TextView text, int actionId, KeyEvent keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                couponCode = text.getText().toString();
                redeemCoupon(couponCode);

                InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        Button btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the send action, this path leaves the keyboard open.
                couponCode = ((EditText) view.findViewById(R.id.coupon_code_edit_text)).getText().toString();
                redeemCoupon(couponCode);
            }
        });

        monthlyButton = view.findViewById(R.id.btn_1m);
        yearlyButton = view.findViewById(R.id.btn_1y);

        // The product ids are read at click time. A tap before queryInventory fills them passes
        // null, and subscribe shows the setup error.
        monthlyButton.setOnClickListener(v -> subscribe(monthlyProductId));

        yearlyButton.setOnClickListener(v -> subscribe(yearlyProductId));

        app = (App) activity.getApplication();

        // Passing this registers the fragment as the BillingListener. Its methods below use the
        // buttons and app set above.
        billingHelper = new BillingHelper(activity, this);
        SmvAnalytics.Companion.getInstance().logScreenName("payment");
        return view;
    }

    /**
     * Shows a one-button message dialog unless the activity is finishing; the neutral button only
     * closes it.
     */
    void showAlert(String message) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(activity, 2131820546);
            bld.setMessage(message);

            bld.setNeutralButton("OK", null);
            Log.d(TAG, "Showing alert dialog: " + message);
            bld.create().show();
        }
    }

    /**
     * Sends the purchase JSON as base64 (NO_WRAP keeps it on one line) with store name google to
     * the receipt endpoint. Only a reply whose status is exactly "ok" opens showSuccessDialog;
     * other statuses show nothing. No request is made when the device udid is empty.
     */
    public void verifyReceipt(byte[] receipt, Purchase purchase) {

        Map map = new HashMap();
        map.put("store_name", "google");
        map.put("receipt_content", Base64.encodeToString(receipt, Base64.NO_WRAP));
        String udid = SmvUtils.Companion.getUdid(activity.getApplicationContext());

        if (!udid.isEmpty()) {

            JsonObjectRequest request = new JsonObjectRequest(UrlFactory.getReceiptUrl(), new JSONObject(map),
                    ((JSONObject jsonObject) -> {
                        try {
                            String status = jsonObject.getString("status");
                            if (status.compareTo("ok") == 0) {
                                showSuccessDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }),
                    (VolleyError volleyError) -> {

                        // The error dialog is shown before the response body is touched, so it
                        // appears even when there is no network response.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2131820546);
                            builder.setTitle(R.string.invalid_coupon);
                            builder.setMessage(R.string.error_purchase);
                            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {

                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            new String(volleyError.networkResponse.data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

            app.getRequestQueue().add(request);
        }
    }

    /**
     * Logs at error level and shows the same message in an alert, prefixed with "Erreur: ".
     */
    void logError(String message) {
        Log.e(TAG, "**** COMEDY Error: " + message);
        showAlert("Erreur: " + message);
    }

    /**
     * Rebuilds purchasedSkus from scratch on each update, so it holds only the skus in this list.
     * An empty list leaves it empty rather than null, which sends later purchases down the replace
     * path of subscribe. Each purchase starts its own receipt check, so several purchases can open
     * several success dialogs.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> list) {
        purchasedSkus = new ArrayList<>();
        for (Purchase purchase : list) {
            purchasedSkus.addAll(purchase.getSkus());
            verifyReceipt(purchase.getOriginalJson().getBytes(), purchase);
        }
    }

    @Override
    public void onPurchaseError(int responseCode) {
        // The response code is not shown; every failure gives the same generic alert.
        logError(getString(R.string.error_purchase));
    }
}
