package com.dalravan.smv_lib.analytics

import android.content.Context
import android.util.Log
import com.google.android.gms.analytics.c_2
import com.google.android.gms.analytics.d_2
import com.google.android.gms.analytics.g_2
import com.google.android.gms.analytics.j
import com.dalravan.smv_lib.SmvManager
import com.dalravan.smv_lib.analytics.models.SmvStatisticModel
import com.dalravan.smv_lib.analytics.models.EventType
import com.dalravan.smv_lib.config.ConfigKey

class GoogleStrategy(mContext: Context) : SmvAnalyticsStrategy {

    /**
     * Stays null when the instance lookup below returns null. Every callback then only logs.
     */
    private var tracker: j?=null

    init {
        GoogleStrategy::class.simpleName
        val instance = c_2.a(mContext)

        if(instance!=null) {

            instance.a(1)

          // The analytics ID must be in SmvManager.config as a String, otherwise the cast throws.
          var  mTracker = instance.b(SmvManager.config[ConfigKey.SMV_AnalyticsID] as String)
            tracker= mTracker
            mTracker.c(true)
            mTracker.a(true)
            mTracker.b(false)
        }

    }


    override fun reset() {
             Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy event -> logOpenByNotification")

            // Sends the fixed pair "notification" and "open" through the same builder calls that
            // onStart uses for category and action.
            tracker?.let {
                val builder = d_2()
                builder.b("notification")
                builder.a("open")
                it.a(builder.a())
            }



    }

    override fun onComplete(statSession: SmvStatisticModel) {

    }

    override fun onStart(event: SmvStatisticModel?) {



        Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy logEvent category: " + event?.category + " action: " + event?.label + " lebel: " + event?.title)
        tracker?.let {
            val builder = d_2()
            builder.b(event?.category)
            builder.a(event?.label)
            builder.c(event?.title)
            it.a(builder.a())
        }


    }

    override fun onPause(event: SmvStatisticModel?) {
        Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy " + event?.resource)
        // Screens without a resource are skipped.
        if ((tracker != null) && (event?.resource != null)) {
            tracker?.j(event?.resource)
            tracker?.a(g_2().a())
        }
    }

    override fun onStop(event: SmvStatisticModel?) {
        // Only VOD and LIVE are reported. The item name and type go where onStart puts category
        // and action.
        tracker?.let { tracker ->
            if (event?.type== EventType.VOD) {
                // The VOD label is "(id) title", for example "(42) News". LIVE below reverses it
                // to "title (id)", for example "News (42)". Null parts print as "null".
                val label = "(" + event.item?.id + ") " + event.item?.url
                tracker.let {
                    val builder = d_2()
                    builder.b(event.item?.name)
                    builder.a(event.item?.type)
                    builder.c(label)
                    it.a(builder.a())
                }
                Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy logVod -> category: " + event.item?.name + " action: " + event.item?.type + " label: " + label)
            } else if (event?.type== EventType.LIVE) {
                val label = event.item?.url + " (" + event.item?.id + ")"
                tracker.let {
                    val builder = d_2()
                    builder.b(event.item?.name)
                    builder.a(event.item?.type)
                    builder.c(label)
                    it.a(builder.a())
                }
                Log.d("SmvAnalyticsStrategy", "SmvGoogleAnalyticsStrategy logLive -> category: " + event.item?.name + " action: " + event.item?.type + " label: " + label)
            }
        }
    }


}
