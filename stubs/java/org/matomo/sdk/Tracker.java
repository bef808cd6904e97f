/*
 * Stand-in for the Matomo Android SDK's Tracker (org.matomo:matomo-sdk-android is not served on Maven
 * Central). Written from the app's calls only: each tracked hit gets the site id and passes through the
 * registered callbacks (a callback returning null drops it); nothing is sent over the network.
 */
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final int siteId;
    private final List<Callback> callbacks = new ArrayList<>();

    public interface Callback {
        TrackMe onTrack(TrackMe trackMe);
    }

    Tracker(int siteId) {
        this.siteId = siteId;
    }

    public void addTrackingCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * This does nothing here; the real Tracker uses it to set how often queued hits are
     * dispatched.
     */
    public void setDispatchInterval(long dispatchInterval) {
    }

    public synchronized Tracker track(TrackMe trackMe) {
        trackMe.set("idsite", String.valueOf(siteId));
        for (Callback callback : callbacks) {
            trackMe = callback.onTrack(trackMe);
            if (trackMe == null) {
                return this;
            }
        }
        return this;
    }
}
