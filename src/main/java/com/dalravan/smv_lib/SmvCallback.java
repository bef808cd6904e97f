/*
 * Callback contracts the library calls back into: manager readiness or failure, access-token
 * results and consent answers.
 */
package com.dalravan.smv_lib;

public interface SmvCallback {
    public interface TokenCallback {
        public void onSuccess(String token);

        public void onError();
    }

    public interface ConsentCallback {
        public void onDenied();

        public void onGranted();
    }

    public void onInitialized(SmvManager instance);

    public void onFailure(Error error);
}
