/*
 * Loads media for a fragment, keeps download and progress state, and passes download actions
 * through. getAllMedia picks "video" or "audio" from the fragment's class. It saves both stored
 * lists to shared preferences as JSON, then fetches that type's content from SmvServices. On the
 * executor each remote element becomes a Media that merges in the stored download state, path and
 * progress. The list and header then go to shared preferences and Room, and callers see the result
 * through the returned LiveData. The fields mediaList, media, header and type are shared between
 * calls, and each fetch callback reuses them.
 */
package com.dalravan.paramount.room

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.dalravan.paramount.fragment.AudioDetailFragment
import com.dalravan.paramount.fragment.AudioListFragment
import com.dalravan.paramount.fragment.PlaylistFragment
import com.dalravan.paramount.fragment.PodcastFragment
import com.dalravan.paramount.model.Data
import com.dalravan.paramount.model.Header
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.download.MediaDownloader
import com.dalravan.paramount.services.SmvApi
import com.dalravan.paramount.services.SmvServices
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.Executor

/**
 * The fragment decides which media type is fetched, and it is passed on to the downloader and
 * services.
 */
class VideoRepository(
    val smvService: SmvApi,
    val videoDao: VideoDao,
    val ioExecutor: Executor,
    var fragment: Fragment
) {

    /**
     * Built from the constructor's fragment and used only by deleteSingleVideoDownloaded.
     */
    private var writeDisk: MediaDownloader = MediaDownloader(fragment)


    /**
     * activity!! throws if the fragment is not attached when the repository is built.
     */
    val sharedPreferences: SharedPreferences =
        fragment.activity!!.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)

    /**
     * Read here as well: fetch callbacks may run after the fragment is detached.
     */
    private val filesDir: File = fragment.activity!!.filesDir


    /**
     * The callback replaces this list at the start of each fetch.
     */
    var mediaList: MutableList<Media> = ArrayList()
    /**
     * Filled by the fetch callback, inserted, then replaced with a blank header.
     */
    var header = Header("", "", "")
    /**
     * Keeps the last type that was chosen. If the fragment matches neither branch, the previous
     * value stays, and on the first call it is null.
     */
    var type: String? = null
    /**
     * Scratch object filled for one element. It is replaced after each add, so every list entry is
     * its own object.
     */
    var media: Media = Media("", "", 0, "", "", 0, "", 0, "", "")


    /**
     * Observable list of all stored headers.
     */
    fun getAllheader(): LiveData<List<Header>> {
        return videoDao.getAllHeaders()
    }

    /**
     * Synchronous read from the DAO, so it must not be called where blocking matters.
     */
    fun getAudioHeader(): Header? {
        return videoDao.getHeader()
    }

    /**
     * Synchronous read, like getAudioHeader.
     */
    fun getVideoHeader(): Header? {
        return videoDao.getSingleHeader()
    }

    fun getAllMedia(): LiveData<List<Media>> {

        // PodcastFragment and PlaylistFragment map to "video", and AudioListFragment and
        // AudioDetailFragment map to "audio".
        when {
            fragment is PodcastFragment || fragment is PlaylistFragment -> {
                type = "video"
            }
            fragment is AudioListFragment || fragment is AudioDetailFragment -> {
                type = "audio"
            }
        }

        // Makes no network call unless a type is known.
        if (type == "video" || type == "audio") {
            // Runs on GlobalScope, outside the fragment's lifecycle. Nothing orders this snapshot
            // against the executor's insert below.
            GlobalScope.launch {
                val videoList = videoDao.getVideoMedia()
                val audioList = videoDao.getAudioMedia()

                val gson = Gson()
                val videoListInString = gson.toJson(videoList)
                val audioListInString = gson.toJson(audioList)

                sharedPreferences.edit {
                    putString("oldVideoList", videoListInString)
                }


                sharedPreferences.edit {
                    putString("oldAudioList", audioListInString)
                }
            }
            // Failures go to ErrorIgnoringHandler, so the stored rows stay as they were.
            SmvServices.getMediaContent(
                smvService,
                type,
                { data: Data ->


                    ioExecutor.execute {


                        // Each fetch builds its list afresh.
                        mediaList = ArrayList()
                        for (element: com.dalravan.paramount.model.Element in data.elements) {



                            media.title = element.title
                            media.description = ""
                            // Falls back to 0 only when the field is null. Otherwise it reads the
                            // stored state for the element's vod url.
                            if (media.download == null) media.download =
                                0 else media.download = videoDao.getDownloadState(element.vod.url)
                            if (media.path == null) media.path = "" else {
                                // The file name is the one MediaDownloader writes the download
                                // to. The path is set only when the stored state is 1.
                                val fileName = MediaDownloader.localFileName(element.file_url, type)

                                // If the stored state is 1, the path becomes filesDir, the
                                // separator and fileName. Any other state gives "".
                                media.path =
                                    if (getDownloadState(element.vod.url) == 1) (filesDir.absolutePath + File.separator + fileName) else ""
                            }
                            media.link = element.vod.url
                            // Takes the text after the last dot, so "clip.mp4" gives "mp4". With
                            // no dot, lastIndexOf returns -1 and the whole url is kept.
                            media.extension = element.vod.url.substring(element.vod.url.lastIndexOf(".") + 1)
                            media.type = type
                            // link was set just above, so the !! cannot fail here.
                            media.progress = videoDao.getProgress(media.link!!)
                            media.id = element.vod.id
                            media.downloadLink = element.file_url

                            mediaList.add(media)
                            media = Media("", "", 0, "", "", 0, "", 0, "", "")

                        }

                        val gson = Gson()
                        // The new list is stored under the key for its type, next to the "old"
                        // keys written above.
                        if (type == "video") {
                            val mediaListInString = gson.toJson(mediaList)
                            sharedPreferences.edit {
                                putString("newVideoList", mediaListInString)
                            }
                        } else if (type == "audio") {
                            val mediaListInString = gson.toJson(mediaList)
                            sharedPreferences.edit {
                                putString("newAudioList", mediaListInString)
                            }
                        }




                        // The header is inserted before the media. It is then replaced so the next
                        // fetch does not change the object that was passed to Room.
                        header.title = data.title
                        header.description = data.description
                        header.thumbnail = data.thumbnail
                        videoDao.insertHeader(header)
                        videoDao.insertMedia(mediaList)
                        header = Header("", "", "")
                    }


                }, ErrorIgnoringHandler
            )


        }
        // Returns at once, before the fetch finishes, and holds media of every type. It updates
        // when the callback inserts rows.
        return videoDao.getAllMedia()

    }


    fun setDownloadedState(link: String, download: Int) {

        videoDao.updateDownloadState(link, download)

    }


    /**
     * Downloading is left to SmvServices, which also receives the fragment.
     */
    fun getSingleVideo(downloadLink: String, link: String, context: Context, type: String?) {

        SmvServices.downloadMedia(downloadLink, link, context, fragment, type)


    }

    /**
     * Direct pass-through to the DAO, matched on link.
     */
    fun updatePath(path: String, link: String) {
        videoDao.updatePath(path, link)
    }

    /**
     * Stores the progress that the next fetch copies into the rebuilt Media.
     */
    fun updateProgress(progress: Int, link: String) {
        videoDao.updateProgress(progress, link)
    }


    /**
     * Calls MediaDownloader.redownload with the same arguments.
     */
    fun deleteSingleVideoDownloaded(downloadLink: String, link: String, context: Context, type: String?) {

        writeDisk.redownload(context, downloadLink, link, type)
    }

    /**
     * Deletes the database row only.
     */
    fun deleteMediaFromRoom(link: String) {
        videoDao.deleteByLink(link)
    }

    /**
     * Synchronous read used while building paths in the fetch callback.
     */
    fun getDownloadState(link: String): Int {
        return videoDao.getDownloadState(link)
    }

    /**
     * Forwards the name and status, together with the fragment, to SmvServices.
     */
    fun sendNotificationStatus(
        notif_name: String,
        status: Int
    ) {
        SmvServices.sendNotification(notif_name, status, fragment)
    }

}
