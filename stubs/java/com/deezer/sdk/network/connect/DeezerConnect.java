/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.network.connect;

import android.content.Context;

/** The application's connection to Deezer: its application id, for the given context. */
public class DeezerConnect {

    /**
     * Ignores both arguments; Deezer's keeps the application id.
     */
    public DeezerConnect(Context context, String appId) {
    }
}
