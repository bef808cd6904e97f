/*
 * Download event callbacks keyed by path and link, each defaulting to a no-op.
 */
package com.dalravan.paramount.utils

interface DownloadManager {
    fun videoDownloaded(path: String, link: String) {}
    fun videoDeleted(path: String, link: String) {}
    fun videoDownloading(path: String, link: String) {}
}
