/*
 * Plays video or audio full-screen with ExoPlayer, choosing one of two paths from the launching
 * intent. Podcast launches bind to ExoPlayerService in onStart and attach the service's player to
 * the PlayerView. Other launches build a local SimpleExoPlayer in onStart and release it in
 * onStop. The local player gets its media through the idle-state callback, which calls loadMedia
 * to build a live HLS source, a playlist concatenation or a single HLS source from the intent. One
 * ComponentListener shows and hides the spinner, requests audio focus and finishes the activity
 * when playback ends, and local "close" and "pause" broadcasts let other components act on it too.
 */
package com.dalravan.paramount

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.room.SmvRoomDatabase
import com.dalravan.paramount.services.ExoPlayerService
import com.dalravan.smv_lib.model.VodElement

class ExoPlayerActivtiy : AppCompatActivity(), PlayerControlView.VisibilityListener {
    /**
     * Null until onStart. On the podcast path it is the service's player, so this activity only
     * detaches from it and never releases it.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var componentListener: ComponentListener
    private var audioManager: AudioManager? = null
    /**
     * These flags come from the intent extras in onCreate. In loadMedia isLive is checked before
     * isPlayList, so a launch with both set plays the live URI.
     */
    private var isLive: Boolean = false
    private var isPlayList: Boolean = false
    private var isPodcast: Boolean = false
    /**
     * True from onServiceConnected until disconnection or back press. It guards every
     * unbindService call, so the same connection is not unbound twice.
     */
    private var isServiceConnected : Boolean = false
    /**
     * Assigned only in onServiceConnected. onBackPressed reads it only behind isServiceConnected,
     * because reading it earlier would throw.
     */
    private lateinit var mExoPlayerService : ExoPlayerService
    private lateinit var database: SmvRoomDatabase
    /**
     * The value "audio" stops onResume from forcing landscape.
     */
    private var podcastType: String? = null
    private val tag = ExoPlayerActivtiy::class.java.simpleName
    /**
     * Stays 0 here, so the podcast check in onCreate reads the first playlist entry.
     */
    private var currentWindow = 0
    private var playWhenReady = true
    /**
     * Replaced in onCreate by the "video_playlist" extra, which becomes null if the extra is
     * missing. The service connection then fails on the non-null assertion when it loads the
     * playlist.
     */
    private var medias :ArrayList<Media>? = arrayListOf()
    private lateinit var mBroadcastManager: LocalBroadcastManager
    private lateinit var mBroadcastReceiver: BroadcastReceiver
    /**
     * Binding is asynchronous, so the player and service are only usable from this callback on.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?,
                                        service: IBinder?) {
            isServiceConnected = true
            val binder = service as ExoPlayerService.VideoServiceBinder
            mExoPlayerService = binder.getService()
            // componentListener is created in onCreate, which runs before onStart binds, so it is
            // initialized by the time it is added here.
            player = binder.player
            val spvi = findViewById<PlayerView>(R.id.playerView)
            spvi.player = player
            player!!.addListener(componentListener)
            player!!.addVideoListener(componentListener)
            player!!.addAudioListener(componentListener)
            // Media is handed to the service only when it is not already playing, so coming back
            // to a running podcast keeps the current playback instead of restarting it.
            if (!mExoPlayerService.isPlaying()){
                mExoPlayerService.loadMedias(medias!!)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceConnected = false
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        // Kept for the audio focus requests in ComponentListener and the abandon call in
        // releasePlayer.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Below Jelly Bean only the window fullscreen flag is set. From Jelly Bean on, the system
        // UI flags also hide navigation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        else {
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
            decorView.systemUiVisibility = uiOptions
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
            AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
        }
        // A "close" broadcast finishes the activity from outside; "pause" hides the spinner.
        mBroadcastManager = LocalBroadcastManager.getInstance(this)
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when(intent?.action){
                    "close" ->{
                        finish()
                    }
                    "pause" ->{
                        val spinner = findViewById<ProgressBar>(R.id.spinner)
                        spinner.visibility = View.GONE
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("close")
        intentFilter.addAction("pause")
        mBroadcastManager.registerReceiver(mBroadcastReceiver,intentFilter)


        // The intent keys are case-sensitive: "isPlaylist" fills isPlayList.
        isLive = intent.getBooleanExtra("isLive", false)
        isPlayList = intent.getBooleanExtra("isPlaylist", false)
        isPodcast = intent.getBooleanExtra("isPodcast", false)
        podcastType = intent.getStringExtra("podcastType")
        medias = intent.getParcelableArrayListExtra("video_playlist")
        // A podcast launch reads the first entry, so it needs a non-empty "video_playlist" extra
        // or this line throws.
        if (isPodcast){
            medias!![currentWindow].link
            database = SmvRoomDatabase.getInstance(this.applicationContext)
            database.getMediaDao()
            intent.getIntExtra("progress", 0)
        }
        // Every findViewById call below depends on this layout being set first.
        setContentView(R.layout.activity_exo_player)
        val spvi = findViewById<PlayerView>(R.id.playerView)
        spvi.setControllerVisibilityListener(this)
        // Starts in sensor landscape. onPause and onResume switch it again on O_MR1 and later.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        componentListener = ComponentListener()
        actionBar?.hide()

        // Live streams show a separate duration view in place of the normal duration text.
        if (isLive) {
            val tvDuration = findViewById<TextView>(R.id.exo_duration_live)
            tvDuration.visibility = View.VISIBLE
            val time = findViewById<TextView>(R.id.exo_duration)
            time.visibility = View.GONE
        } else {
            val tvDuration = findViewById<TextView>(R.id.exo_duration_live)
            tvDuration.visibility = View.GONE
            val time = findViewById<TextView>(R.id.exo_duration)
            time.visibility = View.VISIBLE
        }

        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        // getInstance returns the same instance the receiver was registered with in onCreate.
        val mBroadcastManager = LocalBroadcastManager.getInstance(this)
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver)
        // The service's player outlives this activity: it drops this activity's listeners, and a
        // binding still held (finished by the close broadcast or the ended state) is undone.
        if (isPodcast && player != null) {
            findViewById<PlayerView>(R.id.playerView).player = null
            player!!.removeListener(componentListener)
            player!!.removeVideoListener(componentListener)
            player!!.removeAudioListener(componentListener)
        }
        if (isServiceConnected) {
            unbindService(connection)
        }
    }

    /**
     * Stops the service's playback before unbinding, so leaving with back ends the podcast.
     * Clearing the flag keeps onDestroy from unbinding again.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (isServiceConnected){
            mExoPlayerService.stop()
            unbindService(connection)
            isServiceConnected = false
        }
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }


    /**
     * Any visibility other than View.VISIBLE and View.GONE leaves the system UI flags
     * unchanged.
     */
    override fun onVisibilityChange(visibility: Int) {
        Log.d(tag, "onVisibilityChange -> $visibility")
        // When the resource is true, the shown controls still keep a fullscreen layout with the
        // status bar hidden. When it is false, only immersive and stable-layout flags are set, so
        // the status bar can appear.
        val systemLock = resources.getBoolean(R.bool.system_ui_lock_status)
        if (visibility == View.VISIBLE) {
            if (systemLock) {
                window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_FULLSCREEN)
            } else {
                window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        }
        else if (visibility == View.GONE) {
            // With the controls hidden, navigation is hidden as well as the status bar.
            window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_IMMERSIVE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Leaving the activity on O_MR1 or later asks for sensor portrait.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onResume() {
        super.onResume()

        // Audio podcasts stay in the orientation set on pause. Everything else goes back to
        // landscape on resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && podcastType != "audio") {
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * Pairs with onStop: the local player is built on each start and released on each stop, while
     * the podcast path binds here and is unbound only on back press or destroy.
     */
    override fun onStart() {
        super.onStart()
        if (isPodcast){
            val intent = Intent(this,ExoPlayerService::class.java)
            bindService(intent,connection,Context.BIND_AUTO_CREATE)
        }else{
            initializePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Podcast playback is left running in the service while the activity is stopped.
        if (!isPodcast){
            releasePlayer()
        }
    }

    /**
     * playWhenReady starts as true and is reassigned in releasePlayer. Each new player built on
     * onStart gets the value saved at the previous stop. A saved false is no change for the new
     * player, so no idle callback comes and the media is loaded here.
     */
    private fun initializePlayer() {
        // Adaptive selection lets the player switch between HLS variants as bandwidth changes.
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)
        player = SimpleExoPlayer.Builder(applicationContext, DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(DefaultLoadControl()).build()
        player!!.addListener(componentListener)
        player!!.addVideoListener(componentListener)
        player!!.addAudioListener(componentListener)
        val spvi = findViewById<PlayerView>(R.id.playerView)
        spvi.player = player
        // For a fresh player, setting true fires the idle-state callback, which calls loadMedia.
        player!!.playWhenReady = playWhenReady
        if (!playWhenReady) loadMedia()
    }

    /**
     * Called from the idle-state callback for non-podcast playback, or from initializePlayer when
     * the player starts paused. Live and single items read intent.data, which throws here if absent.
     */
    private fun loadMedia() {
        if (isLive) {
            val uri = intent.data
            val mediaSource = buildUniqueMediaSource(uri!!)
            // Each prepare call resets the position, so a stop and start plays from the default
            // position rather than where it left off.
            player!!.prepare(mediaSource, true, false)
        } else if (isPlayList) {
            // The same "video_playlist" extra is read here with element type VodElement. onCreate
            // reads it as Media.
            val medias: ArrayList<VodElement> = intent.getParcelableArrayListExtra<VodElement>("video_playlist")!!
            val concatenatingMediaSource = buildConcatenationMediaSource(medias)
            player!!.prepare(concatenatingMediaSource, true, false)
        } else {
            val uri = intent.data
            val mediaSource = buildMediaSource(uri!!)
            player!!.prepare(mediaSource, true, false)
        }
        // Sets the same listener again as onCreate does.
        val spvi = findViewById<PlayerView>(R.id.playerView)
        spvi.setControllerVisibilityListener(this)
    }

    private fun releasePlayer() {
        player!!.currentWindowIndex
        // Saved so the next initializePlayer starts playing or paused as the user left it.
        playWhenReady = player!!.playWhenReady
        player!!.removeListener(componentListener)
        player!!.removeAudioListener(componentListener)
        player!!.removeVideoListener(componentListener)
        @Suppress("DEPRECATION")
        audioManager!!.abandonAudioFocus(componentListener)
        player!!.release()
    }

    /**
     * Every URI is treated as HLS whatever its extension. A new bandwidth meter and data source
     * factory are built per call.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaplayer"), bandwidthMeter)
        val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        return hlsMediaSource
    }

    /**
     * Same as buildMediaSource apart from the user agent string.
     */
    private fun buildUniqueMediaSource(uri: Uri): MediaSource {
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "yourApplicationName"), bandwidthMeter)
        val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        return hlsMediaSource
    }
    /**
     * Entries with a null url are skipped. For example, three entries with one null url give a
     * two-window source, and an empty list gives an empty concatenation.
     */
    private fun buildConcatenationMediaSource(playlist: ArrayList<VodElement>): ConcatenatingMediaSource {
        val source = ConcatenatingMediaSource()
        for (it: VodElement in playlist){
            if (it.url != null){
                val item = Uri.parse(it.url)
                val media = buildUniqueMediaSource(item)
                source.addMediaSource(media)
            }
        }
        return source
    }

    /**
     * One instance is registered with either the local player or the service's player. The video
     * size callback is left empty.
     */
    private inner class ComponentListener : Player.EventListener,
            VideoListener,
            AudioListener, AudioManager.OnAudioFocusChangeListener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Audio focus is requested only when non-podcast playback starts, and given back when
            // the player is released. Podcast playback leaves focus handling outside this activity.
            if (!isPodcast && isPlaying){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    @Suppress("DEPRECATION")
                    val playbackAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    // Delayed focus gain is accepted. The request's return value is not read, so
                    // playback goes on either way.
                    val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(this)
                            .build()
                    audioManager!!.requestAudioFocus(focusRequest)
                }else{
                    // Before O the stream-type form of the request is used with the same listener.
                    @Suppress("DEPRECATION")
                    audioManager!!.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)
                }
            }
        }

        /**
         * The first parameter is the player's playWhenReady flag, not whether playback is running.
         */
        override fun onPlayerStateChanged(playing: Boolean, playbackState: Int) {
            // An idle state on a non-podcast player triggers loading, which is how the local
            // player gets its first media; an idle state after an error loads nothing, so a stream
            // that fails is not loaded again and again. An ended state closes the activity. Any
            // state besides idle, buffering and ended hides the spinner.
            when (playbackState) {
                // idle
                Player.STATE_IDLE -> {
                    if (!isPodcast && player!!.playerError == null){
                        loadMedia()
                    }
                }

                // buffering
                Player.STATE_BUFFERING -> {
                    // Shown on every buffering state, including rebuffering in the middle of
                    // playback.
                    val spinner = findViewById<ProgressBar>(R.id.spinner)
                    spinner.visibility = View.VISIBLE
                }

                // ended
                Player.STATE_ENDED -> {
                    // Finishing leads to onDestroy, which detaches the listeners and unbinds from
                    // the service.
                    finish()
                }

                else -> {
                    val spinner = findViewById<ProgressBar>(R.id.spinner)
                    spinner.visibility = View.GONE
                }
            }

        }

        /**
         * Logs only. A move to the next playlist item shows up here with its new window index.
         */
        override fun onPositionDiscontinuity(i: Int) {
            Log.d(tag, "onPositionDiscontinuity -> $i")
            Log.d(tag, "onPositionDiscontinuity currentWindowIndex -> "+player!!.currentWindowIndex)
        }

        override fun onVideoSizeChanged(width: Int, height: Int, rotation: Int, pixelWidthHeightRatio: Float) {

        }

        /**
         * Only a regained focus is handled, by setting the volume to 0.8. Loss and ducking events
         * leave the player as it is.
         */
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN ->
                    player!!.volume = 0.8f

            }
        }

    }
}
