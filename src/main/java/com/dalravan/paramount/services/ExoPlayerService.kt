/*
 * Plays a list of Media items through one ExoPlayer inside a bound Android service, mirrors play,
 * pause and stop through a MediaSessionCompat and a notification, and announces "play", "pause"
 * and "close" over LocalBroadcastManager. onCreate asks for audio focus and calls init(), which
 * builds the session and the player; clients bind, reach the service through VideoServiceBinder
 * and call loadMedias to start a playlist. Player callbacks drive the rest: onIsPlayingChanged
 * starts a once-a-second loop that saves the played percent to Room, and onTracksChanged seeks
 * each item to its stored percent, with onTimelineChanged finishing that seek when the duration
 * comes late. mMedias must stay in the player's window order, because getCurrentMedia indexes it
 * by currentWindowIndex.
 */
package com.dalravan.paramount.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.text.TextUtils
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.room.SmvRoomDatabase
import com.dalravan.paramount.room.VideoDao
import com.dalravan.paramount.utils.PlayerNotificationManager
import com.dalravan.paramount.viewModel.MediaViewModel
import com.dalravan.smv_lib.analytics.SmvAnalytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExoPlayerService : Service(), Player.EventListener, AudioManager.OnAudioFocusChangeListener,
    AnalyticsListener {

    private lateinit var exoPlayer: SimpleExoPlayer
    /**
     * Set from exoPlayer.duration in onIsPlayingChanged and onTracksChanged, so it can hold
     * C.TIME_UNSET while the duration is still unknown.
     */
    private var mediaDuration: Long = 0
    private var notificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var transportControls: MediaControllerCompat.TransportControls? = null
    private val TAG = ExoPlayerService::class.java.simpleName
    private var handler = Handler()
    private lateinit var mBroadcastManager: LocalBroadcastManager
    private var audioManager: AudioManager? = null
    /**
     * Null until init() sets STATE_IDLE; after that onPlayerStateChanged writes buffering, ended
     * and idle but leaves it untouched on READY, so during playback it usually still reads the
     * last buffering state.
     */
    private var status: Int? = null
    /**
     * Replaced as a whole by loadMedias; position i must be the media behind player window i.
     */
    private var mMedias: ArrayList<Media>? = ArrayList()
    /**
     * Kept as one instance so that removeCallbacks matches the very object postDelayed queued; a
     * new lambda on each call would never be removed.
     */
    private val updateProgressRunnable = Runnable { updateProgressBar() }
    /**
     * A new item's tracks can arrive before its duration is known; the stored percent is then
     * applied by onTimelineChanged once the duration is there.
     */
    private var seekWhenDurationKnown = false


    /**
     * Intent actions that onStartCommand matches without regard to case; the restart action has no
     * getter here.
     */
    companion object {
        private var actionPlay = "com.dalravan.paramount.services.ACTION_PLAY"
        private var actionPause = "com.dalravan.paramount.services.ACTION_PAUSE"
        private var actionStop = "com.dalravan.paramount.services.ACTION_STOP"
        private var actionRestart = "com.dalravan.paramount.services.ACTION_RESTART"

        fun getActionPause(): String {
            return actionPause
        }

        fun getActionPlay(): String {
            return actionPlay
        }

        fun getActionStop(): String {
            return actionStop
        }
    }


    /**
     * Transport controls issued from onStartCommand land here, so a play start command reaches
     * resume() through onPlay.
     */
    private val mediasSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {

        override fun onPause() {
            super.onPause()
            pause()
        }

        override fun onPlay() {
            super.onPlay()
            resume()
        }

        override fun onStop() {
            super.onStop()
            stop()
            notificationManager!!.cancelNotify()

        }
    }

    private fun removeCallBack() {
        handler.removeCallbacks(updateProgressAction())
    }

    private fun updateProgressAction(): Runnable {
        return updateProgressRunnable
    }


    fun notInit() {
    }

    /**
     * Each bind returns a new binder, but every one of them hands back this same service instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        Log.d(TAG, "onBind")
        return VideoServiceBinder()
    }

    inner class VideoServiceBinder : Binder() {
        fun getService(): ExoPlayerService {
            return this@ExoPlayerService
        }

        /**
         * Throws if read before init() has assigned the lateinit player.
         */
        val player: SimpleExoPlayer
            get() = exoPlayer
    }

    /**
     * On API levels below O no focus is asked here; it is requested later, by onStartCommand or
     * when playback actually starts.
     */
    override fun onCreate() {
        super.onCreate()
        mBroadcastManager = LocalBroadcastManager.getInstance(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


            // Set the session's audio attributes to music
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()


            // setAcceptsDelayedFocusGain(true) is what allows AUDIOFOCUS_REQUEST_DELAYED as an
            // answer below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioFocusRequest: AudioFocusRequest
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
                val res = audioManager!!.requestAudioFocus(audioFocusRequest)
                when (res) {
                    // The player is set up whatever the answer: a later play asks for focus
                    // again, and a delayed grant arrives through onAudioFocusChange.
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                        notInit()
                        init()
                    }
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        // Focus granted: set up the player
                        init()
                    }
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        init()
                    }
                }
            } else {
                init()
            }
        } else {
            init()
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.d(TAG, "onUnbind")
        // The service stops itself only while the recorded status is STATE_IDLE, as after init(),
        // stop() or an idle player; a buffering or ended player keeps it alive past the last
        // unbind.
        if (status != null) if (status == Player.STATE_IDLE) stopSelf()
        return super.onUnbind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val action = intent!!.action
        // Focus is requested before the action is examined, so a denial stops playback for any
        // non-empty action, pause included.
        val result = audioManager!!.requestAudioFocus(
            this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        if (TextUtils.isEmpty(action)) return Service.START_NOT_STICKY
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stop()
        } else if (action!!.equals(actionPlay, ignoreCase = true)) {
            transportControls!!.play()
        } else if (action.equals(actionPause, ignoreCase = true)) {
            // Pausing an ended item stops it through the session instead, which also cancels the
            // notification; otherwise pause() runs both through the session callback and directly.
            if (status == Player.STATE_ENDED) {
                transportControls!!.stop()
            } else {
                transportControls!!.pause()
                pause()
            }
        } else if (action.equals(actionStop, ignoreCase = true)) {
            stop()
        } else if (action.equals(actionRestart, ignoreCase = true)) {
            restart()
        }
        return Service.START_NOT_STICKY
    }

    /**
     * The player is stopped and released before the session.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer.stop()
        exoPlayer.release()
        mediaSession!!.release()
    }

    /**
     * Must run before anything touches exoPlayer, since that field is lateinit; it builds the
     * session first so transportControls can be taken from it.
     */
    fun init() {
        // Create a new MediaSession.
        notificationManager = PlayerNotificationManager(this)
        mediaSession = MediaSessionCompat(this, ExoPlayerService::class.java.getSimpleName())
        transportControls = mediaSession!!.getController().getTransportControls()
        mediaSession!!.setActive(true)
        // These flags let the session take media buttons and transport controls, which it hands to
        // mediasSessionCallback.
        mediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession!!.setCallback(mediasSessionCallback)
        exoPlayer = SimpleExoPlayer.Builder(applicationContext)
            .setTrackSelector(DefaultTrackSelector(applicationContext))
            .build()
        exoPlayer.addListener(this)
        exoPlayer.addAnalyticsListener(this)
        status = Player.STATE_IDLE
    }

     /**
      * Reports playWhenReady, so it is true while buffering, or whenever playback is wanted but
      * not yet running.
      */
     fun isPlaying(): Boolean {
        return exoPlayer.playWhenReady
    }

     fun pause() {
        exoPlayer.playWhenReady = false
        // Focus is given up here; onIsPlayingChanged asks for it again on the next start.
        audioManager!!.abandonAudioFocus(this)
        broadCast("pause")
    }

   fun play() {
        exoPlayer.playWhenReady = true
       val currentMedia : Media = getCurrentMedia()
       // Only items of type "audio" broadcast "play"; video items send nothing. getCurrentMedia
       // throws if no list has been loaded.
       if (currentMedia.type == "audio") {
           broadCast("play")
       }
    }

     /**
      * Toggles without asking for focus or broadcasting; onIsPlayingChanged does both once the
      * playing state really changes.
      */
     fun playPause() {
        val shouldStartPlayback: Boolean = !exoPlayer.playWhenReady
        exoPlayer.playWhenReady = shouldStartPlayback
    }

     fun restart() {
        exoPlayer.seekTo(0)
    }

     fun resume() {
        play()
    }
    
     /**
      * Leaves status idle, so the next unbind stops the service; the try keeps a failure in any
      * one step from escaping.
      */
     fun stop() {
        try {
            status = Player.STATE_IDLE
            exoPlayer.stop()
            notificationManager!!.cancelNotify()
            mediaSession!!.release()
            audioManager!!.abandonAudioFocus(this)
            broadCast("close")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

     fun updateProgressBar() {
        val duration: Long = exoPlayer.duration
        val pos: Long = exoPlayer.currentPosition
        // Integer percent, truncated: position 45,000 ms of 180,000 ms gives 25.
        val progress = (100 * pos / duration).toInt()
        val db: SmvRoomDatabase =  SmvRoomDatabase.getInstance(applicationContext)
        val videoDao: VideoDao = db.getMediaDao()
        val id: String = getCurrentMedia().link
        // The write runs on GlobalScope, off the handler's thread, keyed by the item's link; a
        // percent of 0 is never stored, so an earlier value is not wiped at the start.
        GlobalScope.launch {
            if (progress != 0) {
                videoDao.updateProgress(progress, id);
            }
        }
        // Clears any queued run before the new post, so only one tick is ever pending.
        removeCallBack()
        val playbackState: Int = if (exoPlayer == null) Player.STATE_IDLE else exoPlayer.playbackState
        // Idle and ended players end the loop; onIsPlayingChanged starts it again.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            return
        }
        var delayMs: Long
        if (isPlaying() && playbackState == Player.STATE_READY) {
            // Aims the next tick at the next whole second of position: 2,350 ms gives 650 ms,
            // while 2,900 ms gives 100 ms, under 200, so it becomes 1,100 ms.
            delayMs = 1000 - pos % 1000
            if (delayMs < 200) {
                delayMs += 1000
            }
        } else {
            // Paused or buffering: poll once a second.
            delayMs = 1000
        }

        handler.postDelayed(updateProgressAction(), delayMs)
    }

    override fun onAudioFocusChange(focusChange: Int) {

        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS ->               // Lost focus for an unbounded amount of time: pause playback
                pause()

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->               // Lost focus for a short time: pause playback
                if (isPlaying()) {
                    pause()
                }

            // Lost focus for a short time, but it's ok to keep playing
            // at an attenuated level
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (isPlaying()) {
                // The volume stays at 0.1 until AUDIOFOCUS_GAIN sets it back.
                exoPlayer.volume = 0.1f // turn down volume
            }

            AudioManager.AUDIOFOCUS_GAIN ->               // Focus regained: restore the volume and resume playback
                {
                val MEDIA_VOLUME_DEFAULT =
                    0.8f
                // Restores 0.8 rather than full volume, and resumes playback even if it was paused
                // before the loss; a grant delayed from onCreate can come before any episode is loaded.
                exoPlayer.volume = MEDIA_VOLUME_DEFAULT
                if (mMedias!!.isNotEmpty()) resume()
            }
        }
    }

    /**
     * One child per Media, in list order, which keeps window index i matched to mMedias[i].
     */
    private fun buildConcatenationMediaSourcePodcast(playlist: ArrayList<Media>): MediaSource {
        val concatenatedSource = ConcatenatingMediaSource();
        for (media in playlist) {
            concatenatedSource.addMediaSource(buildMediaSourcePodcast(media))
        }

        return concatenatedSource;
    }

    private fun buildMediaSourcePodcast(media : Media): MediaSource {
        var mediaSource : MediaSource? = null;
        // Each item gets its own bandwidth meter and data source factory.
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "yourApplicationName"),
            bandwidthMeter
        )
        val isFile = media.download;
        val isExtensionM3U8 = media.extension;
        lateinit var uri: Uri;
        // Only a finished download (flag 1, path set) plays the local path; 0 and 2 (still
        // downloading, path "") stream from the link, and only an "m3u8" extension selects HLS.
        if (isFile == 1) {
            // A finished download with a null path throws here.
            uri = Uri.parse(media.path!!);
            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
        } else {
            if (isExtensionM3U8 == "m3u8") {
                uri = Uri.parse(media.link);

                // HLS streams are built straight from the link's Uri.
                val videoSource = HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
                mediaSource = videoSource
            } else {
                uri = Uri.parse(media.link);

                mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
            }
        }
        return mediaSource!!;
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Request audio focus for playback, this registers the afChangeListener

        // Focus is requested when playback starts, not when it pauses (pause() has just given it
        // up); a denial tears the session down.
        if (isPlaying) {
            val result = audioManager!!.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) stop()
        }

        // The notification is refreshed on every change with the new playing flag.
        notificationManager!!.startNotify(isPlaying);
        if (isPlaying) {
            // updateProgressBar starts the progress loop, which then keeps rescheduling itself
            // until the player is idle or ended.
            mediaDuration = exoPlayer.duration
            updateProgressBar()
            val currentMedia : Media = getCurrentMedia()
            if (currentMedia.type == "audio") {
                broadCast("play")
            }
        } else {
            removeCallBack()
            broadCast("pause")
        }
    }
    /**
     * Each call seeks the current item to its stored percent: progress 40 of a 300,000 ms duration
     * seeks to 120,000 ms. It also logs an analytics event whose name depends on whether the item
     * is a video.
     */
    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
        val media : Media = getCurrentMedia()
        val eventAction  = if (media.type=="video") "podcaststream-after" else "podcaststream-paramount-stories" ;
        mediaDuration = exoPlayer.duration
        val seekTO = getCurrentMedia().progress * mediaDuration / 100
        // C.TIME_UNSET means the duration is not known yet; the flag defers the seek until
        // onTimelineChanged.
        seekWhenDurationKnown = mediaDuration == C.TIME_UNSET
        if (!seekWhenDurationKnown) exoPlayer.seekTo(seekTO)
        notificationManager!!.startNotify(isPlaying());
        MediaViewModel.showAudioTitle(media);
        SmvAnalytics.instance.logEvent(eventAction,"play", "(" + media.id + ") " + media.title);
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // The deferred seek is applied once, and the flag is cleared first, so later timeline
        // changes do not seek again.
        if (seekWhenDurationKnown && exoPlayer.duration != C.TIME_UNSET) {
            seekWhenDurationKnown = false
            exoPlayer.seekTo(getCurrentMedia().progress * exoPlayer.duration / 100)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Log.d(TAG, "onPlayerStateChanged $playWhenReady playbackState $playbackState")
        // READY leaves status as it was, and anything outside the four states resets it to idle.
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                status = playbackState
            }
            Player.STATE_ENDED -> {
                status = playbackState
            }
            Player.STATE_IDLE -> {
                status = playbackState
            }
            Player.STATE_READY -> {
            }
            else -> {
                status = Player.STATE_IDLE
            }
        }
        when (status) {
            Player.STATE_BUFFERING -> Player.STATE_BUFFERING
            Player.STATE_ENDED -> Player.STATE_ENDED
            Player.STATE_IDLE -> Player.STATE_IDLE
            Player.STATE_READY -> Player.STATE_READY
            else -> playbackState
        }
    }


    fun getCurrentMedia(): Media {
        // Throws IndexOutOfBoundsException when the list is empty or shorter than the playlist the
        // player holds.
        return mMedias!![exoPlayer.currentWindowIndex]
    }

    /**
     * Only "play", "pause" and "close" are sent, each as an Intent whose action is that same word;
     * any other string is ignored.
     */
    fun broadCast(action: String) {
        mBroadcastManager = LocalBroadcastManager.getInstance(this)
        when (action) {
            "play" -> mBroadcastManager.sendBroadcast(Intent("play"))
            "pause" -> mBroadcastManager.sendBroadcast(Intent("pause"))
            "close" -> mBroadcastManager.sendBroadcast(Intent("close"))
        }
    }

    fun getMediaSession(): MediaSessionCompat {
        return this.mediaSession!!
    }

    fun loadMedias(medias : ArrayList<Media>) {
        // The list is swapped in before prepare, so the callbacks fired for the new playlist index
        // the matching items.
        mMedias = medias;
        val video: MediaSource = buildConcatenationMediaSourcePodcast(medias);
        // Resets the position but keeps the player state; setting playWhenReady next starts
        // playback, which fires onIsPlayingChanged.
        exoPlayer.prepare(video, true, false)
        exoPlayer.playWhenReady = true;
    }


}
