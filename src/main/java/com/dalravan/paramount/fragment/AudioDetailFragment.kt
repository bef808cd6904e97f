/*
 * Plugs PodcastMediaTabletAdapter into the shared podcast list screen with this fragment's layout,
 * list and swipe ids. createAdapter keeps the adapter it builds, so that showList, called from the
 * base class's observer, can hand it each list with the refresh flag.
 */
package com.dalravan.paramount.fragment

import com.dalravan.paramount.R
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.podcast.PodcastMediaTabletAdapter
import com.dalravan.paramount.viewModel.MediaViewModel

/** Tablet list of the audio podcasts; the adapter fills the header of this fragment's layout. */
class AudioDetailFragment : PodcastListFragment(R.layout.fragment_audio_detail, R.id.audioDetailRecyclerView, R.id.audioDetailSwipeRefresh) {

    private lateinit var adapter: PodcastMediaTabletAdapter

    override fun createAdapter(viewModel: MediaViewModel) = PodcastMediaTabletAdapter(viewModel, requireActivity(), this).also { adapter = it }

    override fun showList(medias: List<Media>, refresh: Boolean) = adapter.setVideo(medias, refresh)
}
