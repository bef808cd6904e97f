/*
 * Holds one entry of Data.elements, with the stream details nested in Vod; title and the Vod id
 * are the only nullable fields.
 */
package com.dalravan.paramount.model

/**
 * One episode of a podcast menu: file_url is the download link, vod the streamed one.
 */
data class Element(
    val title: String?,
    val file_url: String,
    val vod: Vod
) {
    data class Vod(
        val url: String,
        val id: Int?
    )
}
