package com.dalravan.paramount.fragment;

import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.smv_lib.SmvCallback;

/**
 * Token callback installed once a coupon is activated: the fresh token carries the new rights. Both outcomes dismiss the owner's progress dialog, so
 * progressDialog must be set before this runs.
 */
class RetryListener implements SmvCallback.TokenCallback {

    final PaywallFragment dialogOwner;
    final MainActivity activity;

    RetryListener(PaywallFragment dialogOwner, MainActivity activity) {
        this.dialogOwner = dialogOwner;
        this.activity = activity;
    }

    @Override
    public void onSuccess(String token) {
        // On success the live stream is launched and the videos section shown before the dialog
        // closes.
        activity.launchLiveStream();
        activity.displayView(MenuAdapter.MenuSection.VIDEOS);
        dialogOwner.progressDialog.dismiss();
    }

    @Override
    public void onError() {
        dialogOwner.progressDialog.dismiss();
    }
}
