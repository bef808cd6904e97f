/*
 * Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics): its classes live in
 * play-services-analytics-impl, which is not served on Maven Central, so nothing can be compiled against.
 * Written from the app's calls only: the per-application entry point that creates trackers.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int localDispatchPeriod = 1800;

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
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
