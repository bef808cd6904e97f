/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.player.event;

/** Position ticks of the playing track. */
public interface OnPlayerProgressListener {
    /** Position in the current track, in milliseconds. */
    void onPlayerProgress(long positionMs);
}
