/*
 * Holds one analytics event and flattens it into a map of string pairs.
 */
package com.dalravan.smv_lib.analytics.models

import java.util.Locale

class AnalyticsEvent {
    var type: EventType? = null
    var resource: String? = null
    var item: MediaItem? = null
    var category: String? = null
    var action: String? = null
    var label: String? = null

    var extras: HashMap<String, String>? = null

    /**
     * Category, action, label and extras are never read, and any other or null type gives an empty
     * map.
     */
    fun toMap(): HashMap<String, String> {
        val map = HashMap<String, String>()
        // SCREEN needs resource set, and VOD or LIVE need an item with an id, or the !! throws.
        if (type == EventType.SCREEN) {
            map["type"] = "view"
            map["action"] = "open"
            map["resource_value"] = resource!!.lowercase(Locale.getDefault())
        } else if (type == EventType.VOD) {
            map["type"] = "vod"
            map["action"] = "play"
            map["id"] = item?.id!!
        } else if (type == EventType.LIVE) {
            map["type"] = "live"
            map["action"] = "play"
            map["id"] = item?.id!!
        }
        return map
    }
}
