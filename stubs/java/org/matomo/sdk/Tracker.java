/*
 * Stand-in for the Matomo Android SDK's Tracker (org.matomo:matomo-sdk-android is not served on Maven
 * Central). Written from the app's calls only: each tracked hit gets the site id, passes through the
 * registered callbacks (a callback returning null drops it) and is kept in the list of tracked hits;
 * nothing is sent over the network.
 */
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final Matomo matomo;
    private final String apiUrl;
    private final int siteId;
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<TrackMe> tracked = new ArrayList<>();
    private long dispatchInterval = 120 * 1000L;

    public interface Callback {
        TrackMe onTrack(TrackMe trackMe);
    }

    Tracker(Matomo matomo, String apiUrl, int siteId) {
        this.matomo = matomo;
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public void addTrackingCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
    }

    public synchronized Tracker track(TrackMe trackMe) {
        trackMe.set("idsite", String.valueOf(siteId));
        for (Callback callback : callbacks) {
            trackMe = callback.onTrack(trackMe);
            if (trackMe == null) {
                return this;
            }
        }
        tracked.add(trackMe);
        return this;
    }

    public synchronized List<TrackMe> getTracked() {
        return new ArrayList<>(tracked);
    }
}
