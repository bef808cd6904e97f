/*
 * Reports analytics to a Matomo server through a tracker built in init from the API host and site
 * ID in SmvManager.config. Screens become screen views titled with the resource, videos become
 * "<name> : play" events with value 1, notification opens become a fixed event, and logEvent sends
 * category, action and label; logNewSession does nothing. Every hit passes a callback that logs it
 * through Timber.
 */
package com.dalravan.smv_lib.analytics

import android.content.Context
import com.dalravan.smv_lib.SmvManager
import com.dalravan.smv_lib.analytics.models.AnalyticsEvent
import com.dalravan.smv_lib.config.ConfigKey
import timber.log.Timber
import org.matomo.sdk.Matomo
import org.matomo.sdk.TrackMe
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper

class SmvMatomoAnalyticsStrategy(val mContext: Context) : SmvAnalyticsStrategy {
    /**
     * Null until init builds it; each track call hands it to with().
     */
    private var tracker: Tracker? = null
    private val TAG = SmvMatomoAnalyticsStrategy::class.simpleName

    private object MatomoTrackCallback : Tracker.Callback {
        /**
         * Returns the same TrackMe, so the callback only logs the hit.
         */
        override fun onTrack(trackMe: TrackMe): TrackMe {
            Timber.i("Tracker.Callback.onTrack(%s)", trackMe)
            return trackMe
        }
    }

    override fun logEvent(smvStatisticModel: AnalyticsEvent?) {
        android.util.Log.d(
            "SmvAnalyticsStrategy",
            "SmvMatomoAnalyticsStrategy logEvent category: ${smvStatisticModel?.category} action: ${smvStatisticModel?.action} label: ${smvStatisticModel?.label}"
        )
        // The action is "category : action" and the name is the label. A null model throws through
        // the !! here.
        val builder = TrackHelper.track().event(
            smvStatisticModel!!.category,
            "${smvStatisticModel.category} : ${smvStatisticModel.action}"

        )
        builder.name(smvStatisticModel.label)
        builder.with(tracker)

    }

    override fun logVideo(smvStatisticModel: AnalyticsEvent?) {
        // Plain let runs even when the model or item is null; the strings then read "null : play"
        // and "(null) null".
        smvStatisticModel?.item.let { item ->

            android.util.Log.d(
                "SmvAnalyticsStrategy",
                "SmvMatomoAnalyticsStrategy logVod -> category : ${item?.name}, action ${item?.name} : play (${item?.id}) ${item?.title}"
            )
            val builder = TrackHelper.track().event(
                item?.name,
                "${item?.name} : play"
            )
            // The name combines id and title, for example id 42 gives "(42) " followed by the title.
            // Value 1 counts one play.
            builder.name("(${item?.id}) ${item?.title}")
            builder.value(1F)
            builder.with(tracker)
        }
    }

    override fun logNewSession(statSession: AnalyticsEvent) {
    }

    override fun logOpenByNotification() {
        android.util.Log.d("SmvAnalyticsStrategy", "SmvMatomoAnalyticsStrategy event -> logOpenByNotification")
        TrackHelper.track().event("notification",
            "notification : open").with(tracker)
        TrackHelper.track()
    }

    override fun logScreenName(smvStatisticModel: AnalyticsEvent?) {
        android.util.Log.d("SmvAnalyticsStrategy", "SmvMatomoAnalyticsStrategy logScreenName ${smvStatisticModel?.resource}")
        val builder = TrackHelper.track().screen(smvStatisticModel?.resource)
        builder.title(smvStatisticModel?.resource)
        builder.with(tracker)
    }

    /**
     * Runs after tracker is set to null, so the check passes here; both config values must be
     * Strings, and a site ID that is not an integer makes toInt throw NumberFormatException.
     */
    init {
        Timber.plant(Timber.DebugTree())
        if (tracker == null) {
            val apiUrl =
                (SmvManager.config[ConfigKey.SMV_MatomoApiUrl] as String)
            val siteId =
                (SmvManager.config[ConfigKey.SMV_MatomoSiteID] as String).toInt()
            tracker = TrackerBuilder.createDefault("https://$apiUrl/matomo.php", siteId)
                .build(Matomo.getInstance(mContext))
            tracker?.addTrackingCallback(MatomoTrackCallback)
            // An interval of 0 sends each hit as soon as it is queued.
            tracker?.setDispatchInterval(0L)
        }


    }

}
