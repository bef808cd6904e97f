package com.dalravan.paramount.model

/**
 * One podcast menu: its header texts and image, and its episodes.
 */
data class Data(
    val title: String,
    val description: String?,
    val thumbnail: String?,
    val elements: List<Element>
)
