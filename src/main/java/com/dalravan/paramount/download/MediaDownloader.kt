package com.dalravan.paramount.download

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dalravan.paramount.podcast.PodcastMediaAdapter
import com.dalravan.paramount.services.SmvServices
import com.dalravan.paramount.utils.ViewModelFactories
import com.dalravan.paramount.viewModel.MediaViewModel
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class MediaDownloader(private val fragment: Fragment) {
    private lateinit var viewModelMedia: MediaViewModel

    /**
     * Returns the local path on success, null when stopped by the flag, and "" when the name is
     * rejected, there is no body or I/O fails.
     */
    fun downloadFile(
        responseBody: ResponseBody?,
        context: Context,
        downloadLink: String,
        realLink: String,
        type: String?
    ): String? {
        viewModelMedia = ViewModelProviders.of(fragment, ViewModelFactories.createViewModelFactory(context, fragment)).get(MediaViewModel::class.java)
        try {
            // Cleared before copying; setting it to true later stops the loop.
            PodcastMediaAdapter.initialized=false
            val file = localFileName(downloadLink, type)
            val filePath =
                context.filesDir.absolutePath + File.separator + file // Set the local path to store the file
            val localFile = File(filePath)
            // Rejects names that resolve outside filesDir, such as ones containing "../".
            if (!isInsideDir(context.filesDir, localFile)) {
                return ""
            }

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)
                // With no body there is nothing to copy; nothing has been marked yet.
                val contentLength: Long = responseBody?.contentLength() ?: return ""
                inputStream = responseBody.byteStream()
                outputStream = FileOutputStream(localFile)
                // The record is marked as downloading before the first byte is written.
                viewModelMedia.videoDownloading(filePath, link = realLink)
                while (true) {
                    // The flag is checked both before and after each read, so a stop request never
                    // writes the chunk just read.
                    if (PodcastMediaAdapter.initialized!!){
                        break
                    } else {
                        val count = inputStream.read(buffer)
                        if (count == -1) {
                            break
                        } else if (PodcastMediaAdapter.initialized!!){
                            break
                        } else outputStream.write(buffer, 0, count)
                    }

                }
                // A stopped copy is removed, reported as deleted and returns null, which is distinct
                // from "" and from a path.
                if (PodcastMediaAdapter.initialized!!){
                    localFile.delete()
                    viewModelMedia.videoDeleted(filePath, realLink)
                    return null
                }
                viewModelMedia.videoDownloaded(filePath, realLink)
                outputStream.flush()
                return filePath
            } catch (e: IOException) {
                // A copy broken off leaves no partial file and no record marked downloading.
                localFile.delete()
                viewModelMedia.videoDeleted(filePath, realLink)
                return ""
            } finally {
                // Both streams are closed on every exit. A failure while closing reaches the outer
                // catch and returns "".
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            // Closing the streams failed
            return ""
        }
    }
    /**
     * Removes the stored file when it exists inside the files directory, then marks the record
     * deleted.
     */
    fun redownload(context: Context, downloadLink: String, link: String, type: String?) {
        viewModelMedia = ViewModelProviders.of(fragment, ViewModelFactories.createViewModelFactory(context, fragment)).get(MediaViewModel::class.java)
        val file: String = localFileName(downloadLink, type)
        val fullPath = context.filesDir.absolutePath + File.separator + file
        val filePath = File(fullPath)
        if(isInsideDir(context.filesDir, filePath) && filePath.exists()){
            filePath.delete()
        }
        // This runs even when no file was found or removed.
        viewModelMedia.videoDeleted(fullPath, link)
    }

    companion object {
        /**
         * The name a download is stored under in filesDir: the link with the fixed prefix removed,
         * plus the "/ddl" suffix for video, and "%20" turned into spaces. For example,
         * ".../video/a%20b/ddl" becomes "a b".
         */
        fun localFileName(downloadLink: String, type: String?): String {
            val fileName = if (type == "video") {
                downloadLink.removePrefix(SmvServices.VIDEO_LINK_PREFIX).removeSuffix("/ddl")
            } else {
                downloadLink.removePrefix(SmvServices.AUDIO_LINK_PREFIX)
            }
            return fileName.replace("%20", " ")
        }
    }

    /**
     * Compares canonical paths so that ".." and symlinks are resolved first.
     */
    private fun isInsideDir(dir: File, target: File): Boolean {
        return try {
            val basePath = dir.canonicalFile.path
            // Appending the separator stops a sibling such as "files2" from matching. The
            // directory itself also does not count as inside.
            target.canonicalFile.path.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            // A path that cannot be resolved counts as outside.
            false
        }
    }
}
