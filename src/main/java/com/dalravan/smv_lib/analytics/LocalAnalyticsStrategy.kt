package com.dalravan.smv_lib.analytics

import com.dalravan.smv_lib.analytics.models.SmvStatisticModel

/**
 * Buffers only sessions and screen names in the shared list for later replay. Events, videos and
 * notification opens are discarded.
 */
class LocalAnalyticsStrategy : SmvAnalyticsStrategy {
    private val tag: String? = LocalAnalyticsStrategy::class.simpleName
    override fun logEvent(smvStatisticModel: SmvStatisticModel) {}

    override fun logVideo(smvStatisticModel: SmvStatisticModel) {}

    override fun logNewSession(statSession: SmvStatisticModel) {
        // Inserting at index 0 puts the session ahead of already buffered screens when they are
        // replayed.
        SmvAnalytics.instance.statisticModels.add(0, statSession)
        android.util.Log.d(
            tag,
            "Send Stats logNewSession to local (SmvLibNotInitialized) "
        )
    }

    override fun logOpenByNotification() {

    }

    override fun logScreenName(smvStatisticModel: SmvStatisticModel) {
        SmvAnalytics.instance.statisticModels.add(smvStatisticModel)
        android.util.Log.d(
            tag,
            "Send Stats to local (SmvLibNotInitialized) " + smvStatisticModel.resource
        )
    }

}
