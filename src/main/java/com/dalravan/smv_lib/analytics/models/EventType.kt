/*
 * Kinds of analytics event; only LIVE, SCREEN and VOD produce map entries.
 */
package com.dalravan.smv_lib.analytics.models

enum class EventType {
    LIVE,
    SCREEN,
    VOD,
    EVENT,
    SESSION
}
