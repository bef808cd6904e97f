/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.network.request.event;

/** A Deezer request failed, or a player could not be built. */
public class DeezerError extends Exception {
    public DeezerError(String message) {
        super(message);
    }

    public DeezerError(String message, Throwable cause) {
        super(message, cause);
    }
}
