/*
 * Stand-in for the Deezer Android SDK (com.deezer.sdk), which no public registry serves (it is not on
 * Maven Central). Written from the app's own calls (RadioController, RadioPlayerFragment): only the
 * members they use.
 */
package com.deezer.sdk.model;

/** One track of a radio: title, length in seconds, artist and album (either may be null). */
public class Track implements PlayableEntity {
    private final String title;
    private final long duration;
    private final Artist artist;
    private final Album album;

    public Track(String title, long duration, Artist artist, Album album) {
        this.title = title;
        this.duration = duration;
        this.artist = artist;
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    /** Length in seconds. */
    public long getDuration() {
        return duration;
    }

    public Artist getArtist() {
        return artist;
    }

    public Album getAlbum() {
        return album;
    }
}
