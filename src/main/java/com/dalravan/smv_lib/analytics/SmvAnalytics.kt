/*
 * Builds AnalyticsEvent objects from plain call arguments and hands each one to the strategy held
 * in currentSmvLibState. One shared instance is reached through the companion's instance property.
 * init records the context and picks the enabled platform strategies from a flag map.
 * smvLibInitialized then replaces the starting LocalAnalyticsStrategy with a
 * CompositeAnalyticsStrategy over that platform list and listSmvStatisticsModel, so init must run
 * first for the composite to receive platforms.
 */
package com.dalravan.smv_lib.analytics

import android.content.Context
import android.os.Build
import com.dalravan.smv_lib.analytics.models.AnalyticsEvent
import com.dalravan.smv_lib.analytics.models.EventType
import com.dalravan.smv_lib.analytics.models.MediaItem
import com.dalravan.smv_lib.config.Device
import java.util.Locale

class SmvAnalytics {

    /**
     * Every public log method goes through this field and does nothing when it is null. It holds a
     * LocalAnalyticsStrategy until smvLibInitialized runs.
     */
    var currentSmvLibState: SmvAnalyticsStrategy? = LocalAnalyticsStrategy()
    private var plateforms :ArrayList<SmvAnalyticsStrategy>? = null
    private var mContext:Context? = null

    /**
     * This same list object is handed to the composite in smvLibInitialized.
     */
    internal var listSmvStatisticsModel :ArrayList<AnalyticsEvent> = ArrayList()


    companion object {
		private var _instance: SmvAnalytics? = null

		val instance: SmvAnalytics
			get() = synchronized(this) {
				if (_instance == null) {
					_instance = SmvAnalytics()
				}
				return _instance!!
			}
	}

    /**
     * Each kind of event has its own strategy callback: sessions use logNewSession, custom events
     * logEvent, playback logVideo, screens logScreenName, and notification opens logOpenByNotification.
     */
    fun logNewSession( ) {
        val extras = HashMap<String, String>()
        extras["type"] = "endpoint-session"
        extras["action"] = "new"
        // These Device lookups receive mContext, which is null until init has run.
        extras["client_version"] = Device.getAppVersion(mContext)
        extras["endpoint_agent"] = Build.MODEL
        extras["os_name"] = "android"
        extras["os_version"] = Build.VERSION.SDK_INT.toString()
        extras["os_language"] = Device.getUserLangAndCountry(mContext)
        extras["connection_type"] =Device.getConnectionType(mContext)

        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.extras = extras
        analyticsEvent.type = EventType.SESSION
        currentSmvLibState?.logNewSession(analyticsEvent)
    }

    fun logOpenByNotification() {
        currentSmvLibState?.logOpenByNotification()
    }

    fun logEvent(category: String?, action: String?, label: String?) {
        // Only category, action and label are set here; item and resource are left untouched.
        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.category = category
        analyticsEvent.action = action
        analyticsEvent.label =label

        analyticsEvent.type = EventType.EVENT
        currentSmvLibState?.logEvent(analyticsEvent)
    }


    /**
     * Sets the item name "live" and the type "play", which GoogleStrategy sends as category and
     * action.
     */
    fun logLive(idLive: String?, title: String?) {
        val analyticsEvent = AnalyticsEvent()
        val item = MediaItem()
        item.id = idLive
        item.type = "play"
        item.name = "live"
        item.title = title
        analyticsEvent.type = EventType.LIVE
        analyticsEvent.item = item
        currentSmvLibState?.logVideo(analyticsEvent)
    }

    fun logVod(idVod: String?, title: String?) {
        val analyticsEvent = AnalyticsEvent()
        val item = MediaItem()
        item.id = idVod
        item.type = "play"
        item.name = "videos"
        item.title = title
        analyticsEvent.type = EventType.VOD
        analyticsEvent.item = item
        currentSmvLibState?.logVideo(analyticsEvent)
    }

    fun logScreenName(statKey: String?) {
        val analyticsEvent = AnalyticsEvent()
        // A null statKey throws here. Spaces become underscores and the result is lowercased with
        // the default locale, so "Home Page" becomes "home_page".
        analyticsEvent.resource = statKey!!.replace(" ", "_").lowercase(Locale.getDefault())
        analyticsEvent.type = EventType.SCREEN
        currentSmvLibState?.logScreenName(analyticsEvent)
    }

    fun smvLibInitialized( ) {
        // Passes plateforms as it is at this moment, which is null if init has not been called.
        currentSmvLibState = CompositeAnalyticsStrategy(listSmvStatisticsModel,plateforms)
    }












    /**
     * The keys "dalravan", "google", "piwik" and "firebase" must all be present, or the !! throws.
     * A false value skips that platform. Calling init() again replaces the list, but an already
     * built composite keeps the old one.
     */
    fun init(mContext: Context, config: HashMap<String, Boolean>) {
        this.mContext=mContext
        // A fresh list on each call. Strategies are added in the fixed order dalravan, google,
        // piwik, firebase, and each is built with the given context where it takes one.
        plateforms =  ArrayList()
        if (config["dalravan"]!!) {
            plateforms!!.add(SmvDalravanStrategy())
        }
        if (config["google"]!!) {
            plateforms!!.add(GoogleStrategy(mContext))
        }
        if (config["piwik"]!!) {
            plateforms!!.add(SmvMatomoAnalyticsStrategy(mContext))
        }
        if (config["firebase"]!!) {
            plateforms!!.add(FirebaseStrategy(mContext))
        }
    }













}
