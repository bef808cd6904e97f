/*
 * Each method takes the event to record, except logOpenByNotification, which carries no data;
 * implementations decide how each kind of call is sent.
 */
package com.dalravan.smv_lib.analytics;

import com.dalravan.smv_lib.analytics.models.AnalyticsEvent;

/**
 * One analytics platform (or the local buffer, or the composite of the enabled platforms).
 */
public interface SmvAnalyticsStrategy {
    void logEvent(AnalyticsEvent event);

    void logVideo(AnalyticsEvent event);

    void logNewSession(AnalyticsEvent statSession);

    void logOpenByNotification();

    void logScreenName(AnalyticsEvent event);
}
