/*
 * Sends each analytics call on to every strategy in a list, and on construction replays a list of
 * stored events through its own methods. SESSION goes to logNewSession, SCREEN to logScreenName,
 * and VOD and LIVE to logVideo. After the replay, the shared list in SmvAnalytics is replaced with
 * an empty one.
 */
package com.dalravan.smv_lib.analytics

import com.dalravan.smv_lib.analytics.models.EventType
import com.dalravan.smv_lib.analytics.models.AnalyticsEvent

class CompositeAnalyticsStrategy(
    private var models: List<AnalyticsEvent>?,
    private val strategies: ArrayList<SmvAnalyticsStrategy>?
) : SmvAnalyticsStrategy {

    override fun logEvent(smvStatisticModel: AnalyticsEvent) {
        strategies?.forEach {
            it.logEvent(smvStatisticModel)
        }
    }

    override fun logVideo(smvStatisticModel: AnalyticsEvent) {
        strategies?.forEach {
            it.logVideo(smvStatisticModel)
        }
    }

    override fun logNewSession(statSession: AnalyticsEvent) {
        strategies?.forEach {
            it.logNewSession(statSession)
        }
    }

    override fun logOpenByNotification() {
        strategies?.forEach {
            it.logOpenByNotification()
        }
    }

    override fun logScreenName(smvStatisticModel: AnalyticsEvent) {
        strategies?.forEach {
            it.logScreenName(smvStatisticModel)
        }
    }
    /**
     * Runs after both constructor properties are set, so replayed events already reach the
     * strategies.
     */
    init {
        dispatchModels()
    }


    private fun dispatchModels() {
        models?.forEach {
            // return@forEach skips an event whose type is null and moves on to the next one; other
            // types fall into the empty else branch.
            when(it.type ?: return@forEach) {
                EventType.SESSION -> this.logNewSession(it)
                EventType.SCREEN -> this.logScreenName(it)
                EventType.VOD -> this.logVideo(it)
                EventType.LIVE -> this.logVideo(it)
                else -> {}
            }
        }
        // All events have been dispatched
        SmvAnalytics.instance.listSmvStatisticsModel = arrayListOf()
    }
}
