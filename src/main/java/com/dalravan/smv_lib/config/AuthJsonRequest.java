/*
 * Volley JSON request that adds fixed headers and a bearer token to each call and turns error
 * bodies with a code into normal responses. getHeaders copies the base headers before adding its
 * own and reads the token on every send, so a token saved before a retry is used. deliverError
 * decodes the error body with the charset named in its headers, utf-8 when none is given.
 */
package com.dalravan.smv_lib.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON request to the token endpoint. It sends the stored access token, if any, as a bearer token,
 * and hands an error answer that carries a JSON "code" (rejected credentials: 400, 401, 403…) to the
 * response listener, whose switch on that code decides what happens next.
 */
public class AuthJsonRequest extends JsonObjectRequest {
    private final Context context;
    /**
     * Optional: while it is null, no Authorization header is sent; it is read when headers are
     * built, so it should be set before the request is queued.
     */
    private SharedPreferences preferences;

    public AuthJsonRequest(int method, String url, JSONObject jsonRequest, Context context,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    /** The preferences holding the stored access token. */
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Accept", "application/json");
        headers.put("User-Agent", context.getPackageName() + "/" + Device.getAppVersion(context));
        String token = preferences != null ? preferences.getString("access_token", null) : null;
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    @Override
    public void deliverError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            try {
                JSONObject body = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                // Only a JSON body with a "code" key is redirected: a 401 whose body is
                // {"code":"x"} reaches the response listener, while an HTML error page or a JSON
                // body without code goes to the error listener.
                if (body.has("code")) {
                    // deliverResponse hands the body to the success listener, so that listener
                    // must tell a coded error apart from a real answer.
                    deliverResponse(body);
                    return;
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // not a JSON answer: an error like any other
            }
        }
        // Network failures without a body also end here.
        super.deliverError(error);
    }
}
