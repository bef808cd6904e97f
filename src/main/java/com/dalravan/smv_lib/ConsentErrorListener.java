/*
 * Volley error listener for the consent lookup: any failed request, whatever the error, is
 * reported to the owner's consent callback as denied.
 */
package com.dalravan.smv_lib;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ConsentErrorListener implements Response.ErrorListener {
    final TokenConsentCallback owner;

    ConsentErrorListener(TokenConsentCallback tokenConsentCallback) {
        this.owner = tokenConsentCallback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        this.owner.consentCallback.onDenied();
    }
}
