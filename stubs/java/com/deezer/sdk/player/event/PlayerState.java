/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.player.event;

/** What a player is doing. */
public enum PlayerState {
    /** Built; nothing loaded (also after a failed request). */
    STARTED,
    /** A track list is being fetched. */
    WAITING_FOR_DATA,
    PLAYING,
    PAUSED,
    /** Stopped by stop(); play() starts the current track again from its beginning. */
    STOPPED,
    /** Every track of the list has been played. */
    PLAYBACK_COMPLETED
}
