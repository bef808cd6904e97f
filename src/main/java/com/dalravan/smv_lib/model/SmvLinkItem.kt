package com.dalravan.smv_lib.model

class SmvLinkItem : SMV_Item() {
    fun setLink(link: String?) {}
    fun setEnabled(enabled: Boolean) {}
}
