/*
 * Turns library analytics events into Firebase SELECT_CONTENT events. Each event carries an item
 * id, an item name and a content type in a Bundle. The FirebaseAnalytics instance is fetched once
 * at construction and reused by every call. Screen, video and custom events differ only in which
 * AnalyticsEvent fields fill those three parameters and in the content type string.
 */
package com.dalravan.smv_lib.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalravan.smv_lib.analytics.models.AnalyticsEvent
import com.dalravan.smv_lib.analytics.models.EventType

/**
 * Sends library events to Firebase as SELECT_CONTENT events. Session events (logNewSession) send
 * nothing.
 */
class FirebaseStrategy(mContext: Context) : SmvAnalyticsStrategy {

    init {
        FirebaseStrategy::class.simpleName
    }

    /**
     * Obtained from the passed context while the object is built, so constructing this class needs
     * a usable Context.
     */
    private val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(mContext)

    /**
     * Only writes a debug log line; no Firebase event is sent for notification opens.
     */
    override fun logOpenByNotification() {
        Log.d(
            "SmvAnalyticsStrategy",
            "SmvFirebaseAnalyticsStrategy event -> logOpenByNotification"
        )
    }

    override fun logNewSession(statSession: AnalyticsEvent) {

    }

    override fun logScreenName(event: AnalyticsEvent?) {
        // Log screen name in firebase.
        Log.d("SmvAnalyticsStrategy", "SmvFirebaseAnalyticsStrategy "+event?.resource)

            // The resource is used for both id and name. A null event still sends the event, with
            // null id and name and the content type "screen".
            val itemId = event?.resource
            val itemName = event?.resource
            val contentType = "screen"

            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)

            firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

    }

    override fun logVideo(event: AnalyticsEvent?) {
        val params = Bundle()

       // Events whose type is neither VOD nor LIVE, including a null event, send nothing. Both
       // branches build the label as "(" + id + ") " + title, so id "42" and title "News" give
       // "(42) News". A null item gives "(null) null", because Kotlin string concatenation prints
       // null.
       if (event?.type == EventType.VOD) {
            val label = "(" + event?.item?.id + ") " + event?.item?.title

            params.putString(FirebaseAnalytics.Param.ITEM_ID, label)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, label)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "vod")

            firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

            Log.d("SmvAnalyticsStrategy", "SmvFirebaseAnalyticsStrategy logVod -> category: " + event?.item?.name + " action: " + event?.item?.type + " label: " + label)
        } else if (event?.type == EventType.LIVE) {
            Log.d("SmvAnalyticsStrategy", "SmvFirebaseAnalyticsStrategy logVod -> LiveId: " + event?.item?.id + " LiveTitle: " + event?.item?.title)

            // Uses the same label format as the VOD branch, built inline twice; only the content
            // type "live" and the log line differ.
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "(" + event?.item?.id + ") " + event?.item?.title)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "(" + event?.item?.id + ") " + event?.item?.title)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live")

            firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
        }

    }

    override fun logEvent(event: AnalyticsEvent?) {
        val params = Bundle()
        // The label is the item id and name, and the category becomes the content type.
        // The action only appears in the log line.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, event?.label)

        params.putString(FirebaseAnalytics.Param.ITEM_NAME, event?.label)

        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event?.category)

        Log.d("SmvAnalyticsStrategy", "SmvFirebaseAnalyticsStrategy logEvent category: " + event?.category + " action: " + event?.action + " lebel: " + event?.label)
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }


}
