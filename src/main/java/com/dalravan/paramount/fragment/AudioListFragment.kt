/*
 * Wires the shared podcast list screen to PodcastMediaAdapter: createAdapter stores the adapter it
 * returns, and showList forwards each list and refresh flag from the base class's observer to it.
 */
package com.dalravan.paramount.fragment

import com.dalravan.paramount.R
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.podcast.PodcastMediaAdapter
import com.dalravan.paramount.viewModel.MediaViewModel

/** Phone list of the audio podcasts. */
class AudioListFragment : PodcastListFragment(R.layout.fragment_audio_list, R.id.audioRecyclerView, R.id.audioSwipeRefresh) {

    private lateinit var adapter: PodcastMediaAdapter

    override fun createAdapter(viewModel: MediaViewModel) = PodcastMediaAdapter(viewModel, requireActivity(), this).also { adapter = it }

    override fun showList(medias: List<Media>, refresh: Boolean) = adapter.setVideo(medias, refresh)
}
