/*
 * Declares a final class with no members, holding no state or behaviour.
 */
package com.dalravan.smv_lib.analytics;

public final class EventTypeMap {
}
