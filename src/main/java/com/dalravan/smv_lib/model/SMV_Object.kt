/*
 * Holds the nullable title that every page and item subclass shares.
 */
package com.dalravan.smv_lib.model

/**
 * Base of pages and items: the title they show.
 */
open class SMV_Object {
    var title: String? = null
}
