/*
 * Describes played media; AnalyticsEvent.toMap reads only its id.
 */
package com.dalravan.smv_lib.analytics.models

class MediaItem {
    var name: String? = null
    var type: String? = null
    var id: String? = null
    var title: String? = null
}
