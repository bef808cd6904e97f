/*
 * Callback contract receiving an AnalyticsEvent at start, pause, stop and completion, plus a reset
 * call without one.
 */
package com.dalravan.smv_lib.analytics;

import com.dalravan.smv_lib.analytics.models.AnalyticsEvent;

public interface TrackingListener {
    void onStart(final AnalyticsEvent event);

    void onPause(final AnalyticsEvent event);

    void onStop(final AnalyticsEvent event);

    void onComplete(final AnalyticsEvent event);

    void reset();
}
