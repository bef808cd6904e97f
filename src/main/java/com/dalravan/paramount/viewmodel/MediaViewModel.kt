/*
 * Serves the app's media lists from Room and tracks each episode's download state by link: 0 after
 * deletion, 2 while downloading, 1 once downloaded. Download callbacks write that state and file
 * path through the repository's executor. downloadManager and connectivityCheck read it to choose
 * between deleting, downloading, playing or showing an offline snackbar. Playback goes either to
 * ExoPlayerActivtiy for podcast and playlist fragments, or to ExoPlayerService through
 * MainActivity's binding. The companion holds the current fragment and the bound flag for every
 * instance, and playMediaManager must record the fragment before launchService runs.
 */
package com.dalravan.paramount.viewModel

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.androidadvance.topsnackbar.TSnackbar
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import com.dalravan.paramount.ExoPlayerActivtiy
import com.dalravan.paramount.MainActivity
import com.dalravan.paramount.R
import com.dalravan.paramount.fragment.PlaylistFragment
import com.dalravan.paramount.fragment.PodcastFragment
import com.dalravan.paramount.model.Header
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.room.VideoRepository
import com.dalravan.paramount.services.ExoPlayerService
import com.dalravan.paramount.utils.DownloadManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.util.Locale

/**
 * Also implements DownloadManager, so its videoDownloading, videoDownloaded and videoDeleted
 * overrides turn download events into Room state.
 */
class MediaViewModel(private val videoRepository: VideoRepository) :
    ViewModel(), DownloadManager {
    /**
     * Both lists are requested once, at construction, so every getter call returns the same
     * LiveData object.
     */
    private val mediaList: LiveData<List<Media>> =
        videoRepository.getAllMedia()
    private val headerList : LiveData<List<Header>> = videoRepository.getAllheader()
    fun getHeaderList(): LiveData<List<Header>> {
        return headerList
    }

    fun getMediaList(): LiveData<List<Media>> {
        return mediaList
    }
    fun getVideoRepository():VideoRepository{
        return videoRepository
    }

    /**
     * For an episode gone from the server's list: acts only when the link's state is 0, the state
     * videoDeleted sets, so a finished or running download is kept; the row is then removed.
     */
    fun downloadAbonnementElementNotPresent(downloadLink: String, link: String, context: Context, baseurl : String?) {
        if(videoRepository.getDownloadState(link)==0){
            videoRepository.deleteSingleVideoDownloaded(downloadLink, link, context, baseurl)
            videoRepository.deleteMediaFromRoom(link)
        }
    }

    /**
     * For a new episode (subscription auto-download): same state-0 guard as above, then downloads
     * it.
     */
    fun downloadAbonnementElementPresent(downloadLink: String, link: String, context: Context, baseurl : String?) {
        if(videoRepository.getDownloadState(link)==0){
            videoRepository.getSingleVideo(downloadLink, link, context, baseurl)
        }
    }

    fun setprogress(progress: Int, link: String) {
        videoRepository.updateProgress(progress, link)
    }

    fun sendNotificationStatus(notifName: String, position: Int) {
        videoRepository.sendNotificationStatus(notifName, position)
    }

    fun getAudioHeader() : Header?{
        return videoRepository.getAudioHeader()
    }

    fun getVideoHeader() : Header?{
        return videoRepository.getVideoHeader()
    }
    lateinit var mExoPlayerService: ExoPlayerService
    /**
     * These fields are static, so they outlive any single ViewModel and are shared by all
     * instances.
     */
    companion object {

        private var currentFragment: Fragment? = null
        /**
         * Changed only through setServiceBound; playMediaManager and launchService read it to
         * decide between binding the service and reusing it.
         */
        private var isServiceBound = false
        fun setServiceBound(isServiceBound: Boolean) {
            MediaViewModel.isServiceBound = isServiceBound
        }

        fun getCurrentFragment(): Fragment? {
            return currentFragment
        }



        /**
         * Called by the service for each new item, so it does nothing when no fragment has been
         * recorded yet or the fragment is detached. Throws a NullPointerException if the title is null.
         */
        fun showAudioTitle(media: Media) {
            resetMedia(media)
            val currentFragment =
                getCurrentFragment()
            val title = currentFragment?.activity?.findViewById<TextView>(
                R.id.activity_main_audio_title
            )
            title?.text = media.title!!.uppercase(Locale.getDefault())
        }

        fun resetMedia(media: Media) {
        }
    }

    /**
     * The stored path is emptied while downloading, so no row points at a partial file until
     * videoDownloaded stores the real path.
     */
    override fun videoDownloading(path: String, link: String) {
        super.videoDownloading(path, link)
        // The repository's single-thread executor runs the state writes in the order they are made,
        // also after the ViewModel is cleared.
        videoRepository.ioExecutor.execute {
            videoRepository.setDownloadedState(link, 2)
            videoRepository.updatePath("", link)
        }

    }

    override fun videoDownloaded(path: String, link: String) {
        super.videoDownloaded(path, link)
        // State 1 and the final path are written together on the same executor, after any earlier
        // state-2 write for this link.
        videoRepository.ioExecutor.execute {
            videoRepository.setDownloadedState(link, 1)
            videoRepository.updatePath(path, link)

        }

    }

    override fun videoDeleted(path: String, link: String) {
        super.videoDeleted(path, link)
        // Writes state 0, the value the two downloadAbonnement methods require before they act.
        videoRepository.ioExecutor.execute {
            videoRepository.setDownloadedState(link, 0)
            videoRepository.updatePath("", link)
        }

    }

    suspend fun downloadManager(
        downloadLink: String,
        link: String,
        context: Context,
        baseurl: String?,
        fragment: Fragment,
        downloadButtonProgress: DownloadButtonProgress
    ) {
            // The state is read inside GlobalScope.async, and the await suspends the caller until
            // the value is back.
            val job1 = GlobalScope.async {
                videoRepository.getDownloadState(link)
            }
            val download_state = job1.await()
            // The network is checked only when the state is not 1; state 1 (downloaded) deletes
            // the file, even offline.
            when (download_state) {
                1 -> {
                    videoRepository.deleteSingleVideoDownloaded(downloadLink, link, context, baseurl)
                }
                else -> {
                    // Any state other than 1 starts a download when online, so a link in state 2
                    // is requested again.
                    if (isNetworkAvailable(context)) {
                        videoRepository.getSingleVideo(downloadLink, link, context, baseurl)
                    } else {
                        showSnackBar(fragment)
                        // The offline path puts the button back to its idle look with a
                        // transparent background and the download icon.
                        downloadButtonProgress.setIdle()
                        downloadButtonProgress.idleBgColor = Color.TRANSPARENT
                        downloadButtonProgress.idleIcon = ContextCompat.getDrawable(context, R.drawable.ic_download)
                    }
                }
            }

    }

    /**
     * Attaches a red top snackbar to the activity's content view, so it throws if the fragment has
     * no activity.
     */
    fun showSnackBar(fragment: Fragment) {
        val snackbar: TSnackbar =
            TSnackbar.make(fragment.activity!!.findViewById(android.R.id.content), "Vérifiez votre connexion et réessayez.", TSnackbar.LENGTH_LONG)
        snackbar.setActionTextColor(Color.WHITE)
        val snackbarView: View = snackbar.view
        snackbarView.setBackgroundColor(Color.RED)
        val textView =
            snackbarView.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        textView.gravity = Gravity.CENTER
        snackbar.show()
    }

    suspend fun connectivityCheck(
        medias: List<Media>,
        media: Media,
        context: Context,
        fragment: Fragment
    ) {
            // When online, any item plays. When offline, only a downloaded item plays. For
            // example, an item in state 2 or 0 shows the snackbar instead.
            if (isNetworkAvailable(context)) {
                playMediaManager(medias, media, fragment)
            } else {
                val job1 = GlobalScope.async {
                    videoRepository.getDownloadState(media.link)
                }
                val download_state = job1.await()
                if (download_state == 1) playMediaManager(
                    medias,
                    media,
                    fragment
                ) else showSnackBar(fragment)
            }
    }

    /**
     * Returns false when the system service is not a ConnectivityManager or when there is no
     * active network.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connectivityManager is ConnectivityManager) {
            val networkInfo =
                connectivityManager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }
        return false
    }


    fun playMediaManager(medias: List<Media>, media: Media, fragment: Fragment) {
        // Must be set before playback starts, because showAudioTitle finds the title view through
        // it and shows no title while it is still null.
        currentFragment = fragment
        // lateinit field, assigned from MainActivity here; reading it before this line throws.
        mExoPlayerService = (fragment.activity!! as MainActivity).exoPlayerService
            // Pauses whatever is playing before the new list is handed over, but only when the
            // service is marked bound.
            if (isServiceBound) {

                mExoPlayerService.let { exoPlayerSer ->
                    if (exoPlayerSer.isPlaying()) {
                        exoPlayerSer.pause()
                    }
                }
            }
            launchService(medias, fragment)
    }



    fun launchService(medias: List<Media>, fragment: Fragment) {
        val mainActivity = fragment.activity!! as MainActivity
        val allMedia =
            ArrayList<Media>()
        // The list is copied into an ArrayList because putParcelableArrayListExtra takes an
        // ArrayList.
        for (media in medias) allMedia.add(media)
        // Podcast and playlist fragments open the player activity with video flags and the whole
        // list, then hide MainActivity's bottom sheet.
        if (fragment is PodcastFragment || fragment is PlaylistFragment) {
            val servIntent =
                Intent(fragment.activity, ExoPlayerActivtiy ::class.java)
            servIntent.putExtra("isPodcast",true)
            servIntent.putExtra("isPlayList",true)
            servIntent.putExtra("podcastType", "video")
            servIntent.putParcelableArrayListExtra("video_playlist", allMedia)
            fragment.activity!!.startActivity(servIntent)
            (fragment.activity as MainActivity).hideBottomSheet()
        } else {
            val servIntent = Intent(fragment.activity, ExoPlayerService::class.java)
            // When not yet bound, this branch only binds through MainActivity's connection. Only
            // the already-bound branch hands allMedia to the service and starts playback.
            if (!isServiceBound) fragment.activity!!
                .bindService(
                    servIntent,
                    mainActivity.connection,
                    Context.BIND_AUTO_CREATE
                ) else {
                mExoPlayerService = mainActivity.exoPlayerService
                mExoPlayerService.loadMedias(allMedia)
                mExoPlayerService.play()
            }
        }
    }
}
