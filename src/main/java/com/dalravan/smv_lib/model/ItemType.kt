/*
 * Kinds of item: live, menu, VOD or web page.
 */
package com.dalravan.smv_lib.model

enum class ItemType {
    LIVE,
    MENU,
    VOD,
    WEBPAGE
}
