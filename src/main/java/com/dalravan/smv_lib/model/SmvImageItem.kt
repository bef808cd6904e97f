package com.dalravan.smv_lib.model

class SmvImageItem : SMV_Item() {
    fun setIcon(icon: String) {}
    fun setLabel(label: String) {}
}
