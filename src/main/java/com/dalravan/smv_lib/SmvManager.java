/*
 * Singleton that sets up the library, registers the device and keeps an access token fresh, all
 * over a shared Volley queue and SharedPreferences. initialize stores the context, queue,
 * preferences, config and global callback in static fields and must run first, since the
 * constructor and the request methods read them. A first launch with no stored endpoint key loads
 * the device config, registers through initEndpointKey, then fetches a token with
 * fetchAccessToken; later launches reuse the stored credentials and fetch a token at once. Each
 * successful fetch restarts a per-minute Handler check that renews the token before it expires.
 * getAccessToken, checkConsent and setCallback all go through this cache, and failures reach the
 * global callback as Error codes or the caller's TokenCallback as onError.
 */
package com.dalravan.smv_lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.config.AuthJsonRequest;
import com.dalravan.smv_lib.config.ConfigKey;
import com.dalravan.smv_lib.config.ConfigLoader;
import com.dalravan.smv_lib.config.Endpoints;
import com.dalravan.smv_lib.config.SmvUtils;
import com.dalravan.smv_lib.model.SmvPage;
import com.dalravan.smv_lib.parser.PageParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmvManager {

    private static final String TAG = "a";

    /**
     * Created once by initialize; a later initialize call keeps it and only reports whether stored
     * credentials exist.
     */
    private static SmvManager instance;
    /**
     * Set by initialize from the SMV_Crashlytics entry and only ever switched on there; it gates
     * every Crashlytics call, including logMessage.
     */
    private static boolean crashlyticsEnabled = false;
    /**
     * Config passed to initialize; read for the analytics flags, the proxy host and the salt for
     * the msisdn secret.
     */
    static public HashMap<ConfigKey, Object> config;
    /**
     * Global callback for readiness and the numbered failure errors; each initialize call replaces
     * it.
     */
    private static SmvCallback callback;
    /**
     * Also used directly by TokenConsentCallback to queue consent lookups.
     */
    public static RequestQueue requestQueue;
    /**
     * Holds the three device credentials and the latest access token; fetchAccessToken reads the
     * credentials from here on every call.
     */
    public static SharedPreferences preferences;
    public static Context appContext;
    /**
     * Token lifetime in seconds after the 100 s margin is taken off; also persisted as expires_in.
     */
    private int expiresIn;
    private String accessToken;
    /**
     * Set when the config names a proxy host; the token URLs then go through Endpoints.proxyHost.
     */
    public static boolean useProxy;
    /**
     * Filled by a successful registration and mirrored to preferences, which is where
     * fetchAccessToken reads the credentials.
     */
    private String endpointKey;
    private String identityKey;
    /**
     * Runs the expiry checks; each successful token fetch removes its pending tasks and replaces
     * it, so only one check chain stays live.
     */
    private Handler handler;
    /**
     * Null until the first token arrives; getAccessToken then treats the token as expired.
     */
    private Date expiryDate;
    /**
     * False while a first-launch registration and token fetch are pending; the first successful
     * fetchAccessToken sets it and fires onInitialized.
     */
    static boolean sessionReady;
    private String identitySecret;
    /**
     * Only ever set to true, so rejected credentials lead to re-registration at most once per
     * process, shared by both token flows.
     */
    private static boolean retryAttempted;

    // renews the token once it is about to expire, otherwise checks again in a minute
    private final Runnable tokenRefreshTask = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();

            long t = expiryDate.getTime() - now.getTime();
            // Example: a token stored with expiresIn 3500 expires 3500 s after arrival; the checks
            // at 60, 120, … 3420 s see at least 80 s left and repost, and the 3480 s check, with
            // 20 s left, renews.
            if (t < (60 * 1000)) {
                // With a null callback, a network error goes to the global callback as -31.
                fetchAccessToken(null);
            } else {
                handler.postDelayed(tokenRefreshTask, 60 * 1000);
            }
        }
    };

    // same as tokenRefreshTask, for tokens obtained with msisdn credentials
    private final Runnable msisdnRefreshTask = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();

            long t = expiryDate.getTime() - now.getTime();
            if (t < (60 * 1000)) {
                // The identity and phone number are read from storage again on each renewal, so
                // the current stored values are used.
                fetchAccessTokenWithMsisdn(SmvUtils.Companion.getMsisdnIdentityKey(appContext), SmvUtils.Companion.getPhoneNumber(appContext), null);
            } else {
                handler.postDelayed(msisdnRefreshTask, 60 * 1000);
            }
        }
    };

    /**
     * Reads appContext and preferences, so initialize must assign the statics before constructing.
     */
    protected SmvManager() {
        VolleyLog.DEBUG = true;
        UrlFactory.setContext(appContext);
        if (isEnabled()) {
            // No stored endpoint key means the device was never registered: load the device config
            // and register, and onInitialized waits for the first token.
            if (preferences.getString("endpoint_key", "").equals("")) {
                ConfigLoader.load(appContext, new ConfigLoader.ConfigListener() {
                    @Override
                    public void onLoaded(JSONObject data) {
                        initEndpointKey(data, null);
                    }
                });
                sessionReady = false;
            } else {
                SmvAnalytics.Companion.getInstance().logNewSession();
                sessionReady = true;
                // Fetches the first token with a no-op callback, which starts the periodic
                // refresh; network and parse failures end in that callback, so only rejected
                // credentials lead anywhere, to re-registration or -33.
                getAccessToken(new SmvCallback.TokenCallback() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onSuccess(String accessToken) {

                    }
                });
                SmvAnalytics.Companion.getInstance().smvLibInitialized();
                // Passes this because the static instance is assigned only after the constructor
                // returns.
                callback.onInitialized(this);
                if (crashlyticsEnabled) {
                    Crashlytics.setString("identity_key", SmvUtils.Companion.getIdentityKey(appContext));
                    Crashlytics.setString("endpoint_key", SmvUtils.Companion.getEndpointKey(appContext));
                    Crashlytics.setString("identity_secret", preferences.getString("identity_secret", "no_identity_secret"));
                }
            }
        }
    }

    /**
     * Sends the Firebase push token as a GET on the notification-token URL; the result is only
     * logged, and nothing is sent while the token is still null.
     */
    public static void sendRegistrationId() {
        logMessage(Log.DEBUG, "sendRegistrationIdToBackend is invoked !");
        String  token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            String url = UrlFactory.getNotificationTokenUrl(token);
            JsonObjectRequest req = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            logMessage(Log.DEBUG, "sendRegistrationIdToBackend onResponse");

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "sendRegistrationIdToBackend onErrorResponse ");
                    logMessage(Log.DEBUG, "sendRegistrationIdToBackend onErrorResponse ");

                }
            });
            requestQueue.add(req);
        }
    }

    /**
     * Requests a token with the stored endpoint credentials; on code 200 it stores the token,
     * restarts the refresh check and answers tokenCallback. Rejected credentials (400 to 403, 417)
     * re-register once. Any other code leaves the switch with no callback at all.
     */
    private void fetchAccessToken(final SmvCallback.TokenCallback tokenCallback) {
        logMessage(Log.DEBUG, "basicOAuth is invoked !");
        Log.d(TAG, "basicOAuth is invoked !");

        Map<String, ?> map = preferences.getAll();

        final String identity_key = (String) map.get("identity_key");
        final String identity_secret = (String) map.get("identity_secret");

        //url formation
        Uri.Builder builder = new Uri.Builder();
        // With a proxy, the token endpoint sits under an oauth path of Endpoints.proxyHost;
        // otherwise the fixed oauth host is used.
        if (useProxy) {
            builder
                    .scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendEncodedPath("oauth")
                    .appendEncodedPath("token.php");
        } else {
            builder
                    .scheme("https")
                    .authority("oauth.dalravan.com")
                    .appendEncodedPath("token.php");
        }
        //pairs of key value
        final Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "endpoint_credentials");
        params.put("identity_key", identity_key);
        params.put("secret", identity_secret);

        final SharedPreferences.Editor editor = preferences.edit();

        AuthJsonRequest stringRequest = new AuthJsonRequest(Request.Method.POST, builder.toString(), new JSONObject(params),
                appContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String code = response.getString("code");

                    // The status is the string field code inside the body, not the HTTP status; it
                    // is parsed to an int to choose the case.
                    switch (Integer.parseInt(code)) {
                        case 200:
                            JSONObject data = response.getJSONObject("data");

                            logMessage(Log.DEBUG, "basicOAuth Response status ok  !");

                            accessToken = data.getString("access_token");
                            expiresIn = data.getInt("expires_in");
                            // Renew 100 s early: expires_in 3600 is kept as 3500.
                            expiresIn = expiresIn - 100;

                            if (crashlyticsEnabled) {
                                Crashlytics.setString("access_tokens", accessToken);
                            }

                            editor.putString("access_token", accessToken);
                            editor.putInt("expires_in", expiresIn);
                            editor.apply();


                            JSONObject message = new JSONObject();
                            try {
                                message.put("message", "ok");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "Access tokens renew");

                            // onInitialized fires only while sessionReady is false, after a
                            // first-launch registration; setting it then keeps later renewals
                            // silent.
                            if(!sessionReady) {
                                SmvAnalytics.Companion.getInstance().logNewSession();
                                SmvAnalytics.Companion.getInstance().smvLibInitialized();
                                callback.onInitialized(instance);
                                sessionReady = true;
                            }

                            // The checks still pending for an earlier token are dropped; the new
                            // Handler is bound to the thread delivering the response and carries
                            // the next expiry check.
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                            handler = new Handler();
                            handler.postDelayed(tokenRefreshTask, 60 * 1000);
                            // Example: expiresIn 3500 gives an expiry 3,500,000 ms from now; the
                            // check posted above first runs 60 s later, when this field is already
                            // set.
                            expiryDate = new Date(System.currentTimeMillis() + (expiresIn * 1000));

                            if (tokenCallback != null) {
                                tokenCallback.onSuccess(accessToken);
                            }

                            break;

                        case 400:
                        case 401:
                        case 402:
                        case 403:
                        case 417:


                            // On rejected credentials, the first time re-registers the device,
                            // which fetches a token again with the new credentials for
                            // tokenCallback. After that, -33 is reported and tokenCallback gets
                            // onError.
                            if (retryAttempted) {
                                callback.onFailure(new Error(" (-33)"));
                                logMessage(Log.DEBUG, "basicOAuth Response status ok  !");
                                if (tokenCallback != null) {
                                    tokenCallback.onError();
                                }
                            } else {
                                ConfigLoader.load(appContext, new ConfigLoader.ConfigListener() {
                                    @Override
                                    public void onLoaded(JSONObject data) {
                                        initEndpointKey(data, tokenCallback);
                                    }
                                });
                                retryAttempted = true;
                            }
                            logMessage(Log.DEBUG, "basicOAuth Response status 4xx  " + code);


                            break;
                    }


                } catch (JSONException e) {
                    // A malformed body always reaches tokenCallback, and reaches the global
                    // callback during initialization or after re-registration was already tried.
                    if (retryAttempted || !sessionReady) {
                        callback.onFailure(new Error(" (-32)"));
                    }
                    if (tokenCallback != null) {
                        tokenCallback.onError();
                    }

                    e.printStackTrace();
                    logMessage(Log.DEBUG, "basicOAuth JSONException " + e.toString());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logMessage(Log.DEBUG, "basicOAuth Error ");
                if (tokenCallback != null) {
                    tokenCallback.onError();
                } else {
                    // With no caller to tell, a network or timeout error is reported globally as
                    // -31.
                    callback.onFailure(new Error(" (-31)"));
                }
            }
        });

        stringRequest.setPreferences(preferences);

        // 12.5 s timeout, zero retries and no backoff multiplier, so a slow token server goes
        // straight to the error listener.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(12500, 0, 0.0F);
        stringRequest.setRetryPolicy(retryPolicy);

        // Add the request to the RequestQueue.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * Stores the shared dependencies, sets up analytics, Crashlytics and the proxy, then creates
     * the singleton or, if it exists, answers the new callback from the stored credentials.
     * synchronized keeps two concurrent calls from both constructing it.
     */
    public static synchronized SmvManager initialize(Context context, RequestQueue queue, SharedPreferences preferences_, HashMap<ConfigKey, Object> config_, SmvCallback callback_) {

        callback = callback_;
        requestQueue = queue;
        preferences = preferences_;
        appContext = context;
        config = config_;

        // Each analytics backend is switched on by its Boolean config entry, passed to
        // SmvAnalytics.init under these names.
        HashMap<String, Boolean> flags = new HashMap<>();
        flags.put("dalravan", (Boolean) config.get(ConfigKey.SMV_Analytics_Dalravan));
        flags.put("google", (Boolean) config.get(ConfigKey.SMV_Analytics_Google));
        flags.put("piwik", (Boolean) config.get(ConfigKey.SMV_Analytics_Matomo));
        flags.put("firebase", (Boolean) config.get(ConfigKey.SMV_Analytics_Firebase));

        if ((Boolean) config.get(ConfigKey.SMV_Crashlytics)) {
            crashlyticsEnabled = true;
        }

        SmvAnalytics.Companion.getInstance().init(appContext, flags);

        //ask proxy
        try {
            // A non-String proxy value fails the cast below and leaves Endpoints.proxyHost
            // unchanged; the catch then turns useProxy back off.
            if (config.containsKey(ConfigKey.SMV_BaseUrlProxy) && config.get(ConfigKey.SMV_BaseUrlProxy) != null) {
                Log.d(TAG, "Using proxy");
                useProxy = true;
                Endpoints.proxyHost = (String) config.get(ConfigKey.SMV_BaseUrlProxy);
                String proxyStream = (String) config.get(ConfigKey.SMV_BaseUrlProxyStream);
            }
        } catch (Exception e) {
            Log.d(TAG, "Not using proxy");
            useProxy = false;
        }

        if (instance == null) {
            instance = new SmvManager();
        } else {
            String identity_key = preferences.getString("identity_key", "");
            String endpoint_key = preferences.getString("endpoint_key", "");
            String identity_secret = preferences.getString("identity_secret", "");

            if (identity_key != "" && identity_secret != "" && endpoint_key != "") {
                // An existing instance with credentials answers the new callback at once, without
                // fetching a token.
                callback.onInitialized(instance);
                SmvAnalytics.Companion.getInstance().smvLibInitialized();

            } else {

                logMessage(Log.DEBUG, "identity_key : " + identity_key + " endpoint_key : " + endpoint_key + "identity_secret : " + identity_secret);

                // On a repeated initialize, missing credentials fail without starting a new
                // registration.
                callback.onFailure(new Error("An error occurs with the SmvLib"));
            }
        }
        return instance;
    }

    /**
     * Registers the device, sending the config payload as the body. On status ok it stores the
     * three credentials, sends the push token, then fetches the first access token for
     * tokenCallback. Failures report -23 (status not ok), -22 (malformed body) or -21 (network),
     * and tokenCallback gets onError.
     */
    private void initEndpointKey(JSONObject data, final SmvCallback.TokenCallback tokenCallback) {
        logMessage(Log.DEBUG, "initEnpointKey is invoked !");

        String url = UrlFactory.getDeviceInitUrl();

        final SharedPreferences.Editor editor = preferences.edit();

        // A non-null body makes Volley send this as a POST of the config payload.
        Request<JSONObject> req = new JsonObjectRequest(url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        logMessage(Log.DEBUG, response.toString());

                        try {
                            String status = response.getString("status");

                            // Only status "ok" counts; the three credentials are then required,
                            // and a missing one throws into the -22 path.
                            if (status.equals("ok")) {

                                JSONObject data = response.getJSONObject("data");

                                logMessage(Log.DEBUG, "initEnpointKey response status ok");

                                identityKey = data.getString("identity_key");
                                endpointKey = data.getString("endpoint_key");
                                identitySecret = data.getString("identity_secret");

                                editor.putString("endpoint_key", endpointKey);
                                editor.putString("identity_key", identityKey);
                                editor.putString("identity_secret", identitySecret);
                                editor.apply();
                                // commit after apply also blocks until the credentials are written
                                // to storage.
                                editor.commit();

                                if (crashlyticsEnabled) {
                                    Crashlytics.setString("identity_key", identityKey);
                                    Crashlytics.setString("endpoint_key", endpointKey);
                                    Crashlytics.setString("identity_secret", identitySecret);
                                }

                                // The push token is sent only once the device has credentials;
                                // sendRegistrationId checks for null again itself.
                                if (FirebaseInstanceId.getInstance().getToken() != null) {
                                    sendRegistrationId();
                                }

                                //second step
                                fetchAccessToken(tokenCallback);

                            } else {

                                logMessage(Log.DEBUG, "initEnpointKey response status KO");

                                callback.onFailure(new Error(" (-23)"));
                                if (tokenCallback != null) {
                                    tokenCallback.onError();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(new Error(" (-22)"));
                            if (tokenCallback != null) {
                                tokenCallback.onError();
                            }
                            logMessage(Log.DEBUG, "initEnpointKey JSONException");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailure(new Error(" (-21)"));
                if (tokenCallback != null) {
                    tokenCallback.onError();
                }
                logMessage(Log.DEBUG, "initEnpointKey API_SMV_REQUEST_INIT_ERROR");
            }
        });

        // Same 12.5 s, no-retry policy as the token requests.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(12500, 0, 0.0F);
        req.setRetryPolicy(retryPolicy);

        // Add the request to the RequestQueue.
        requestQueue.add(req);
    }

    /**
     * Each byte becomes two lowercase hex digits: adding 0x100 forces three digits and
     * substring(1) drops the leading 1, e.g. 0x0A gives "10a" then "0a", and -1 gives 0x1FF,
     * "1ff", then "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (byte b : bytes) {
            buff.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }

        return buff.toString();
    }

    //sha-256 algorithm
    public static String sha256(String base) throws NoSuchAlgorithmException {

        // getBytes uses the platform default charset; the 32-byte digest becomes a 64-character
        // hex string.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(base.getBytes());

        return toHex(md.digest());
    }

    /**
     * Like fetchAccessToken, but the secret is the SHA-256 hex of the phone number followed by the
     * configured salt, also saved through SmvUtils. Success starts msisdnRefreshTask instead, and
     * never touches sessionReady or onInitialized.
     */
    public void fetchAccessTokenWithMsisdn(final String identity, String msisdn, final SmvCallback.TokenCallback tokenCallback) {
        Log.d(TAG, "basicOAuthWithMsidn is invoked !");

        String code = null;
        try {
            code = sha256(msisdn + config.get(ConfigKey.SMV_Salt));
            SmvUtils.Companion.saveHashedMsisdn(appContext, code);

        } catch (NoSuchAlgorithmException e2) {
            tokenCallback.onError();
        }

        //url formation
        Uri.Builder builder = new Uri.Builder();
        if (useProxy) {
            builder
                    .scheme("https")
                    .authority(Endpoints.proxyHost)
                    .appendEncodedPath("oauth")
                    .appendEncodedPath("token.php");
        } else {
            builder
                    .scheme("https")
                    .authority("oauth.dalravan.com")
                    .appendEncodedPath("token.php");
        }
        //pairs of key value
        final Map<String, String> params = new HashMap<String, String>();
        // The identity is the key passed in, not the stored endpoint identity key.
        params.put("grant_type", "msisdn_credentials");
        params.put("identity_key", identity);
        params.put("secret", code);


        final SharedPreferences.Editor editor = preferences.edit();

        AuthJsonRequest stringRequest = new AuthJsonRequest(Request.Method.POST, builder.toString(), new JSONObject(params),
                appContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = Integer.parseInt(response.getString("code"));

                    switch (code) {
                        case 200:
                            JSONObject data = response.getJSONObject("data");

                            accessToken = data.getString("access_token");
                            editor.putString("access_token_msisdn", data.getString("access_token"));
                            // The same token is stored under both keys, replacing any
                            // endpoint-credentials token in access_token.
                            editor.putString("access_token", data.getString("access_token"));

                            editor.apply();

                            JSONObject message = new JSONObject();
                            try {
                                message.put("message", "ok");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d(TAG, "Access tokens renew with msisdn");

                            // This also cancels a pending endpoint-token check, since both flows
                            // share one handler; the flow that succeeded last owns the refresh.
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                            handler = new Handler();
                            handler.postDelayed(msisdnRefreshTask, 60 * 1000);
                            // the same 100 s renewal margin as for endpoint-credentials tokens
                            expiresIn = data.getInt("expires_in") - 100;
                            expiryDate = new Date(System.currentTimeMillis() + (expiresIn * 1000));

                            if (tokenCallback != null) {
                                tokenCallback.onSuccess(data.getString("access_token"));
                            }

                            break;

                        case 400:
                        case 401:
                        case 402:
                        case 403:
                        case 417:


                            // Same one-time re-registration as in fetchAccessToken, sharing the
                            // static retryAttempted flag. New endpoint credentials do not renew
                            // the msisdn ones, so tokenCallback gets onError either way.
                            if (retryAttempted) {
                                callback.onFailure(new Error(" (-33)"));
                            } else {
                                ConfigLoader.load(appContext, new ConfigLoader.ConfigListener() {
                                    @Override
                                    public void onLoaded(JSONObject data) {
                                        initEndpointKey(data, null);
                                    }
                                });
                                retryAttempted = true;
                            }
                            if (tokenCallback != null) {
                                tokenCallback.onError();
                            }

                            break;
                    }


                } catch (JSONException e) {
                    // Unlike fetchAccessToken, a malformed body never reaches the global callback
                    // here.
                    if (tokenCallback != null) {
                        tokenCallback.onError();
                    }
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (tokenCallback != null) {
                    tokenCallback.onError();
                } else {
                    callback.onFailure(new Error(" (-31)"));
                }
            }
        });

        stringRequest.setPreferences(preferences);

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(12500, 0, 0.0F);
        stringRequest.setRetryPolicy(retryPolicy);

        // Add the request to the RequestQueue.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }


    /**
     * Hands out the cached token when at least a minute remains; otherwise fetches a new one with
     * endpoint credentials, even when the cached token came from the msisdn flow.
     */
    public void getAccessToken(SmvCallback.TokenCallback tokenCallback) {
        //get access token + check expiry date
        Date now = new Date();
        long expiresin = 0000;
        try {
            // Before the first token, expiryDate is null; the exception leaves 0 ms, which forces
            // a fetch.
            expiresin = expiryDate.getTime() - now.getTime();
        } catch (Exception e) {
            expiresin = 0;
            e.printStackTrace();
        }

        // Example: 90,000 ms left returns the cached token; 30,000 ms left fetches a new one.
        if (expiresin < 60 * 1000) {
            fetchAccessToken(tokenCallback);
        } else {
            // tokenCallback must be non-null on this path, unlike in fetchAccessToken.
            tokenCallback.onSuccess(accessToken);
        }
    }

    /**
     * A valid token is obtained first; TokenConsentCallback then queues the lookup, and a token
     * failure is answered as denied.
     */
    public void checkConsent(final String consentKey, final SmvCallback.ConsentCallback callback) {
        getAccessToken(new TokenConsentCallback(this, consentKey, callback));
    }

    /** The callback that gets the next fresh token asked for by setCallback; a later setCallback replaces it. */
    private SmvCallback.TokenCallback rightsCallback;

    /**
     * Fetches a fresh token for the given callback, e.g. after a purchase or coupon changed the
     * rights that the token carries. The callback installed last is the one answered, once: a
     * dialog's OK followed by its dismissal installs two callbacks, and only the second runs. The
     * fetch starts from the main queue, so a dismissal already on its way is installed first.
     */
    public void setCallback(final SmvCallback.TokenCallback tokenCallback) {
        rightsCallback = tokenCallback;
        new Handler(Looper.getMainLooper()).post(() -> fetchAccessToken(new SmvCallback.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                // Reads and clears the field together, so overlapping fetches answer a given
                // callback at most once; a later fetch finds null and stays silent.
                SmvCallback.TokenCallback installed = rightsCallback;
                rightsCallback = null;
                if (installed != null) {
                    installed.onSuccess(token);
                }
            }

            @Override
            public void onError() {
                SmvCallback.TokenCallback installed = rightsCallback;
                rightsCallback = null;
                if (installed != null) {
                    installed.onError();
                }
            }
        }));
    }

    /**
     * Loads the flat menu page for menu and hands the parsed SmvPage to configCallback; a null
     * parse result means no callback, while a request error yields an empty SmvPage.
     */
    public void fetchSettings(final String menu, final ConfigCallback configCallback) {
        JsonObjectRequest stringRequest = new JsonObjectRequest(UrlFactory.getFlatMenuUrl(menu), null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        PageParser responseParser = new PageParser();
                        SmvPage pageResp = responseParser.parsePage(response);
                        if (pageResp != null) {
                            configCallback.onConfigLoaded(pageResp);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                configCallback.onConfigLoaded(new SmvPage());
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * Marks the app as backgrounded when stops catch up with resumes, and logs a new analytics
     * session when an activity starts after the background period has run out.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private java.sql.Date backgroundExpiry = null;
        /**
         * Running totals, never decremented; the app counts as backgrounded once stops equal
         * resumes.
         */
        private int resumedCount;
        private int stoppedCount;

        public ActivityTracker() {
            super();
        }

        public boolean isInForeground() {
            // Example: A resumed gives (1,0); opening B resumes it (2,0) before A stops (2,1),
            // still foreground; Home stops B (2,2), background.
            return resumedCount > stoppedCount;
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        public void onActivityDestroyed(Activity activity) {

        }

        public void onActivityPaused(Activity activity) {

        }

        public void onActivityResumed(Activity activity) {
            ++resumedCount;
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        /**
         * The start of any activity, whichever the app comes back to, can open a new session.
         */
        public void onActivityStarted(Activity activity) {
            java.sql.Date now = new java.sql.Date(System.currentTimeMillis());

            // a new session starts when the app comes back after more than five minutes in background
            if (backgroundExpiry != null && now.after(backgroundExpiry)) {
                SmvAnalytics.Companion.getInstance().logNewSession();
                // Cleared so one background period opens only one session.
                backgroundExpiry = null;
            }
        }

        public void onActivityStopped(Activity activity) {
            ++stoppedCount;
            Log.w("test", "application is being backgrounded: " + (resumedCount == stoppedCount));

            if (!isInForeground()) {
                // Expiry is 300,000 ms after the stop: stopped at t, a start after t + 300 s opens
                // a session, one at t + 200 s does not.
                backgroundExpiry = new java.sql.Date(System.currentTimeMillis() + (5 * 60 * 1000));
            } else {
                backgroundExpiry = null;
            }
        }
    }

    /**
     * Receives the page loaded by fetchSettings, or an empty page on request error.
     */
    public interface ConfigCallback {
        public void onConfigLoaded(SmvPage page);
    }

    /**
     * Messages go only to Crashlytics and are dropped when it is off; callers that also want
     * logcat call Log.d themselves.
     */
    public static void logMessage(int level, String msg){
        if (crashlyticsEnabled)
            Crashlytics.log(level, TAG, msg);
    }

    private boolean isEnabled() {
        return true;
    }
}
