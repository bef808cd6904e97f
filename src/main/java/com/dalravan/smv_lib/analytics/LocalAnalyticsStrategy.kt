/*
 * Buffers session and screen events in the shared SmvAnalytics list instead of sending them,
 * logging each to Logcat; event, video and notification calls do nothing. Sessions are inserted at
 * index 0 and screens appended, so a session precedes screens added before it.
 */
package com.dalravan.smv_lib.analytics

import com.dalravan.smv_lib.analytics.models.AnalyticsEvent

class LocalAnalyticsStrategy : SmvAnalyticsStrategy {
    private val tag: String? = LocalAnalyticsStrategy::class.simpleName
    override fun logEvent(smvStatisticModel: AnalyticsEvent) {}

    override fun logVideo(smvStatisticModel: AnalyticsEvent) {}

    override fun logNewSession(statSession: AnalyticsEvent) {
        SmvAnalytics.instance.listSmvStatisticsModel.add(0, statSession)
        android.util.Log.d(
            tag,
            "Send Stats logNewSession to local (SmvLibNotInitialized) "
        )
    }

    override fun logOpenByNotification() {

    }

    override fun logScreenName(smvStatisticModel: AnalyticsEvent) {
        SmvAnalytics.instance.listSmvStatisticsModel.add(smvStatisticModel)
        android.util.Log.d(
            tag,
            "Send Stats to local (SmvLibNotInitialized) " + smvStatisticModel.resource
        )
    }

}
