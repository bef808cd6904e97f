/*
 * A media element holding only an optional text string.
 */
package com.dalravan.smv_lib.model

class SmvTextItem : MediaElement() {
    var text: String? = null
}
