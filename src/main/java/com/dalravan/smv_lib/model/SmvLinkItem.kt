/*
 * A media element with a link, disabled unless enabled is set true.
 */
package com.dalravan.smv_lib.model

class SmvLinkItem : MediaElement() {
    var link: String? = null
    var enabled: Boolean = false
}
