/*
 * Forwards library events to a Google Analytics tracker as event hits and screen-view hits. The
 * constructor creates the tracker from the SMV_AnalyticsID config value and stores it in tracker.
 * Every log method goes through that field and only writes to logcat when it is null. Custom
 * events, notification opens and video plays all become EventBuilder hits with category, action
 * and label. Screens set the tracker's screen name before sending a screen view.
 */
package com.dalravan.smv_lib.analytics

import android.content.Context
import android.util.Log
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.dalravan.smv_lib.SmvManager
import com.dalravan.smv_lib.analytics.models.AnalyticsEvent
import com.dalravan.smv_lib.analytics.models.EventType
import com.dalravan.smv_lib.config.ConfigKey

class GoogleStrategy(mContext: Context) : SmvAnalyticsStrategy {

    /**
     * Stays null when GoogleAnalytics.getInstance returns null, which turns all sending in this
     * class into no-ops.
     */
    private var tracker: Tracker?=null

    init {
        GoogleStrategy::class.simpleName
        val instance = GoogleAnalytics.getInstance(mContext)

        if(instance!=null) {

            // Dispatches locally queued hits every second.
            instance.setLocalDispatchPeriod(1)

          // SmvManager.config must hold a String under SMV_AnalyticsID before this class is built;
          // a null or non-String value makes the cast throw.
          var  mTracker = instance.newTracker(SmvManager.config[ConfigKey.SMV_AnalyticsID] as String)
            tracker= mTracker
            mTracker.enableExceptionReporting(true)
            mTracker.enableAdvertisingIdCollection(true)
            // Activities are not tracked automatically, so screens reach the tracker only through
            // logScreenName.
            mTracker.enableAutoActivityTracking(false)
        }

    }


    override fun logOpenByNotification() {
             Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy event -> logOpenByNotification")

            // Sends the fixed pair "notification" and "open" through the same builder calls that
            // logEvent uses for category and action.
            tracker?.let {
                val builder = HitBuilders.EventBuilder()
                builder.setCategory("notification")
                builder.setAction("open")
                it.send(builder.build())
            }



    }

    override fun logNewSession(statSession: AnalyticsEvent) {

    }

    override fun logEvent(event: AnalyticsEvent?) {



        Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy logEvent category: " + event?.category + " action: " + event?.action + " lebel: " + event?.label)
        tracker?.let {
            val builder = HitBuilders.EventBuilder()
            builder.setCategory(event?.category)
            builder.setAction(event?.action)
            builder.setLabel(event?.label)
            it.send(builder.build())
        }


    }

    override fun logScreenName(event: AnalyticsEvent?) {
        Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy " + event?.resource)
        // A missing tracker or a null resource sends nothing. The screen name stays set on the
        // tracker after this call.
        if ((tracker != null) && (event?.resource != null)) {
            tracker?.setScreenName(event?.resource)
            tracker?.send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    override fun logVideo(event: AnalyticsEvent?) {
        // Only VOD and LIVE are reported. The item name and type go where logEvent puts category
        // and action.
        tracker?.let { tracker ->
            if (event?.type== EventType.VOD) {
                // Category and action come from the item, which SmvAnalytics.logVod fills with
                // "videos" and "play". For example, id "42" and title "News" give the label "(42)
                // News".
                val label = "(" + event.item?.id + ") " + event.item?.title
                tracker.let {
                    val builder = HitBuilders.EventBuilder()
                    builder.setCategory(event.item?.name)
                    builder.setAction(event.item?.type)
                    builder.setLabel(label)
                    it.send(builder.build())
                }
                Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy logVod -> category: " + event.item?.name + " action: " + event.item?.type + " label: " + label)
            } else if (event?.type== EventType.LIVE) {
                // The LIVE label puts the title first, unlike VOD: title "News" and id "7" give
                // "News (7)". SmvAnalytics.logLive sets the item name "live", which becomes the
                // category.
                val label = event.item?.title + " (" + event.item?.id + ")"
                tracker.let {
                    val builder = HitBuilders.EventBuilder()
                    builder.setCategory(event.item?.name)
                    builder.setAction(event.item?.type)
                    builder.setLabel(label)
                    it.send(builder.build())
                }
                Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy logLive -> category: " + event.item?.name + " action: " + event.item?.type + " label: " + label)
            }
        }
    }


}
