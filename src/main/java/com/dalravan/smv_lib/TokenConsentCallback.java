/*
 * Bridges a token request to a consent lookup: once getAccessToken yields a token, it queues a GET
 * for the consent key's URL on the shared queue, and the listeners turn the reply into granted or
 * denied; a token failure means denied.
 */
package com.dalravan.smv_lib;

import com.android.volley.toolbox.JsonObjectRequest;

class TokenConsentCallback implements SmvCallback.TokenCallback {
    final SmvCallback.ConsentCallback consentCallback;
    final String consentKey;

    TokenConsentCallback(SmvManager smvManager, String consentKey, SmvCallback.ConsentCallback consentCallback) {
        this.consentKey = consentKey;
        this.consentCallback = consentCallback;
    }

    @Override
    public void onSuccess(String accessToken) {
        String url = UrlFactory.getLiveUrl(this.consentKey);
        JsonObjectRequest stringRequest = new JsonObjectRequest(url, null, new ConsentResponseListener(this), new ConsentErrorListener(this));
        SmvManager.requestQueue.add(stringRequest);
    }

    @Override
    public void onError() {
        this.consentCallback.onDenied();
    }
}
