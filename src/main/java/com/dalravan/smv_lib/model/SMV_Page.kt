/*
 * Models a page as a type, a header and media elements, defaulting to a menu page with an empty
 * header and an empty list.
 */
package com.dalravan.smv_lib.model

class SmvPage : SMV_Object() {
    var type: SMV_PageType = SMV_PageType.MENU
    var header: SMV_PageHeader = SMV_PageHeader()
    var itemList: List<MediaElement> = ArrayList()

    /**
     * As an inner class, each header needs an enclosing SmvPage to be created.
     */
    inner class SMV_PageHeader {
        var id: String? = null
        var title: String? = null
        var subtitle: String? = null
        var description: String? = null
        var image: String? = null
        var link: String? = null
        var synopsis: String? = null
        var episodeCount: String? = null
        var duration: String? = null
        var creators: String? = null
        var stars: String? = null
    }
}
