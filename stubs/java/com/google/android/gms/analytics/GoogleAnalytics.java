/*
 * Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics): its classes live in
 * play-services-analytics-impl, which is not served on Maven Central, so nothing can be compiled against.
 * Written from the app's calls only: the per-application entry point that creates trackers (kept, so
 * their hits can be read).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Seconds between dispatches of the stored hits. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The real tracker dispatches its hits; here each tracker is only kept in memory for
     * getTrackers.
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<>(trackers);
    }
}
