/*
 * Volley success listener for the consent lookup: it reads the boolean data.granted from the reply
 * and calls the owner's consent callback with granted or denied.
 */
package com.dalravan.smv_lib;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ConsentResponseListener implements Response.Listener<JSONObject> {
    final TokenConsentCallback owner;

    ConsentResponseListener(TokenConsentCallback tokenConsentCallback) {
        this.owner = tokenConsentCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            if (response.getJSONObject("data").getBoolean("granted")) {
                this.owner.consentCallback.onGranted();
            } else {
                this.owner.consentCallback.onDenied();
            }
        } catch (JSONException e) {
            // A reply without a data object or a boolean granted field counts as denied.
            e.printStackTrace();
            this.owner.consentCallback.onDenied();
        }
    }
}
