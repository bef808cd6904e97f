/*
 * Static connectivity check over the ConnectivityManager service; the private constructor keeps
 * the class from being instantiated.
 */
package com.dalravan.paramount.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has an active, connected network; false when there is none or the
     * connectivity service is unavailable.
     */
    public static boolean isConnected(Context context) {
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The instanceof test also covers a null service, so a missing service gives false instead
        // of throwing.
        if (service instanceof ConnectivityManager) {
            NetworkInfo networkInfo = ((ConnectivityManager) service).getActiveNetworkInfo();
            // A network that exists but is still connecting counts as not connected.
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }
}
