/*
 * Is installed when OK is pressed on the purchase success dialog. On token success it switches
 * MainActivity to the videos section and starts the live stream; on error it shows a long toast.
 */
package com.dalravan.paramount.fragment;

import android.widget.Toast;

import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.podcast.MenuAdapter;
import com.dalravan.smv_lib.SmvCallback;

class PurchaseCompletionCallback implements SmvCallback.TokenCallback {
    final PaywallFragment owner;

    PurchaseCompletionCallback(PaywallFragment paywallFragment) {
        owner = paywallFragment;
    }

    @Override
    public void onSuccess(String s) {
        // Only this item's section is read.
        MenuAdapter.MenuItem menuitem = new MenuAdapter.MenuItem("", MenuAdapter.MenuSection.VIDEOS);
        ((MainActivity)owner.activity).displayView(menuitem.section);
        ((MainActivity)owner.activity).launchLiveStream();
    }

    @Override
    public void onError() {
        // runOnUiThread makes the toast on the main thread, whatever thread calls onError.
        owner.activity.runOnUiThread(() -> Toast.makeText(owner.activity.getApplicationContext(), owner.getResources().getString(2131755153), Toast.LENGTH_LONG).show());
    }
}
