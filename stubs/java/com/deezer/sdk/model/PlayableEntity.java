/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.model;

/** Something a player can play; the radio player reports its tracks as this type. */
public interface PlayableEntity {
}
