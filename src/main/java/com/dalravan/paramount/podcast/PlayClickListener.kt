package com.dalravan.paramount.podcast

import android.view.View
import com.dalravan.paramount.MainActivity
import com.dalravan.paramount.fragment.PodcastFragment
import com.dalravan.paramount.model.Media
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlayClickListener(
    private val adapter: PodcastMediaAdapter,
    private val mediaList: List<Media>,
    private val media: Media
) : View.OnClickListener {

    /**
     * The check is launched on the main thread and runs after this handler returns, so the pause
     * below happens first.
     */
    override fun onClick(v: View?) {
        // Hand the list and the selected media to the view model in a coroutine (on the main
        // thread: playback starts an activity or binds the service and updates views)
        GlobalScope.launch(Dispatchers.Main) {
            adapter.viewModel.connectivityCheck(
                mediaList,
                media,
                adapter.context,
                adapter.fragment
            )
        }

        // If the fragment is a PodcastFragment, pause the player when it is playing
        if (adapter.fragment is PodcastFragment) {
            // Assumes the hosting activity is MainActivity; otherwise the cast throws.
            val exoPlayer = (adapter.fragment.activity as MainActivity).getExoPlayerService()
            if (exoPlayer.isPlaying()) {
                exoPlayer.pause()
            }
        }
    }
}
