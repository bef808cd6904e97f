package com.dalravan.paramount.podcast

import android.view.View
import com.dalravan.paramount.MainActivity
import com.dalravan.paramount.fragment.PodcastFragment
import com.dalravan.paramount.model.Media
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The ObjectRef holders are read when the check runs, so a later reassignment is picked up.
 */
class PlayClickListener(
    private val adapter: PodcastMediaAdapter,
    private val mediaList: Ref.ObjectRef<List<Media>>,
    private val media: Ref.ObjectRef<Media>
) : View.OnClickListener {

    /**
     * The check is not awaited, so the pause below can happen before it finishes.
     */
    override fun onClick(v: View?) {
        // Hand the list and the selected media to the view model in a coroutine
        GlobalScope.launch(Dispatchers.IO) {
            adapter.viewModel.connectivityCheck(
                mediaList.element,
                media.element,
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
