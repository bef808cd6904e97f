/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.player.exception;

/** Declared by the player's constructor for a player that may not be built; this stand-in has no such limit. */
public class TooManyPlayersExceptions extends Exception {
    public TooManyPlayersExceptions(String message) {
        super(message);
    }
}
