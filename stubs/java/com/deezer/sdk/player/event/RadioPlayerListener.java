/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.player.event;

import com.deezer.sdk.model.PlayableEntity;

/** Events of a radio player, delivered on the main thread. */
public interface RadioPlayerListener {
    /** A track starts playing. */
    void onPlayTrack(PlayableEntity playableEntity);

    /** A track has played to its end. */
    void onTrackEnded(PlayableEntity playableEntity);

    /** The last track of the radio's list has ended. */
    void onAllTracksEnded();

    /** Fetching the radio's track list failed; requestId is the radio id. */
    void onRequestException(Exception e, Object requestId);

    /** The user skipped more tracks than the radio allows. */
    void onTooManySkipsException();
}
