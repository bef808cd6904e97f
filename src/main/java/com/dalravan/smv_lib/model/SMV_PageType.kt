/*
 * Kinds of page; SmvPage defaults to MENU.
 */
package com.dalravan.smv_lib.model

enum class SMV_PageType {
    MENU,
    NEWS,
    SERIE,
    SEASONS
}
