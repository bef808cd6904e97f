package com.dalravan.smv_lib.model

class SMV_Page : SMV_Object() {
    var type: SMV_PageType = SMV_PageType.MENU
    var header: SMV_PageHeader = SMV_PageHeader()
    var itemList: List<SMV_Item> = ArrayList()

    /**
     * As an inner class, each header keeps a reference to the page that created it.
     */
    inner class SMV_PageHeader {
        fun setId(id: String) {}
        fun setTitle(title: String) {}
        fun setSubtitle(subtitle: String) {}
        fun setDescription(description: String) {}
        fun setImage(image: String) {}
        fun setLink(link: String) {}
    }
}
