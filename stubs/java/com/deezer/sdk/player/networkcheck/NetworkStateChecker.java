/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.player.networkcheck;

import android.content.Context;

/** Tells a player whether it may use the network now. */
public interface NetworkStateChecker {
    boolean isNetworkAvailable(Context context);
}
