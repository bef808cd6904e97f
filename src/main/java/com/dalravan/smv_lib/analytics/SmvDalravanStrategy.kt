/*
 * Sends analytics as form-encoded POST requests through the shared Volley queue in SmvManager.
 * Screen and video events send the model's toMap() result, sessions send their extras map,
 * notification opens send a fixed type/action pair, and logEvent sends nothing. Each path ends in
 * sendLog, which adds the stored endpoint key, builds the URL from the map and queues the request.
 */
package com.dalravan.smv_lib.analytics

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dalravan.smv_lib.SmvManager
import com.dalravan.smv_lib.UrlFactory
import com.dalravan.smv_lib.analytics.models.AnalyticsEvent
import java.util.HashMap

class SmvDalravanStrategy : SmvAnalyticsStrategy {
    override fun logEvent(smvStatisticModel: AnalyticsEvent?) {
    }

    override fun logOpenByNotification() {
        android.util.Log.d(
            "SmvAnalyticsStrategy", "SmvDalravanStrategy event -> logOpenByNotification"
        )
        val stats = hashMapOf("type" to "notification", "action" to "open")
        sendLog(stats)
    }

    override fun logScreenName(smvStatisticModel: AnalyticsEvent?) {
        android.util.Log.d("SmvAnalyticsStrategy", "SmvDalravanStrategy logScreenName ${smvStatisticModel?.resource}")
        // The elvis branch throws NullPointerException when either the model or its toMap() result
        // is null.
        smvStatisticModel?.toMap()?.let {
            sendLog(it)
        } ?: throw NullPointerException()
    }

    override fun logVideo(smvStatisticModel: AnalyticsEvent?) {
        android.util.Log.d("SmvAnalyticsStrategy","SmvDalravanStrategy logVideo ${smvStatisticModel?.toMap()}")
        smvStatisticModel?.toMap()?.let { stat ->
            sendLog(stat)
        } ?: throw NullPointerException()
    }

    override fun logNewSession(statSession: AnalyticsEvent) {
        // The extras map is handed to sendLog itself, so it keeps the endpoint_key entry
        // afterwards.
        statSession.extras?.let {
            sendLog(it)
        } ?: throw NullPointerException()
    }
    fun sendLog(stats: HashMap<String, String>) {
        // Writes into the caller's map; a missing preference or a null stored value becomes the
        // literal string "null".
        stats["endpoint_key"] = SmvManager.preferences.getString("endpoint_key", "null")
            ?: "null"
        // Built after the key is added, so UrlFactory sees endpoint_key in the map.
        val url = UrlFactory.getStatisticUrl(stats)
        // Both listeners ignore what they receive, so the response and any error are discarded.
        val request = DalravanStatsRequest(stats, url , Request.Method.POST, url, Response.Listener<String> {
        }, Response.ErrorListener { error ->
        })
        SmvManager.requestQueue.add(request)
        android.util.Log.d("SmvDalravanStrategy", "send this ${stats.toString()}")
    }

    // POST request that sends the stats as form parameters
    class DalravanStatsRequest(
        private val params: HashMap<String, String>,
        url: String,
        method: Int,
        url1: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) :
        StringRequest(method, url1, listener, errorListener) {

        /**
         * Volley form-encodes this map as the POST body.
         */
        override fun getParams(): Map<String, String> {
            return params
        }
    }
}
