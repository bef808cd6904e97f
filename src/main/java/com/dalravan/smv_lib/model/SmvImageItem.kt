/*
 * A media element carrying an optional icon and label.
 */
package com.dalravan.smv_lib.model

class SmvImageItem : MediaElement() {
    var icon: String? = null
    var label: String? = null
}
