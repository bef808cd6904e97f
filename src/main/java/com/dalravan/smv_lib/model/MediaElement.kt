/*
 * Adds tile text, a thumbnail URL and the item kind to the inherited title; all are nullable and
 * unset by default.
 */
package com.dalravan.smv_lib.model

/**
 * One element of a page (SMV_Item): what a tile shows, and its kind.
 */
open class MediaElement : SMV_Object() {
    var subtitle: String? = null
    var thumbnailUrl: String? = null
    var description: String? = null
    var type: ItemType? = null
}
