package com.dalravan.smv_lib.model

class SmvTextItem : SMV_Item() {
    fun setText(text: String?) {}
}
