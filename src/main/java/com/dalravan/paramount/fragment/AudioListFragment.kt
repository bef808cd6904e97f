package com.dalravan.paramount.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalravan.paramount.R
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.podcast.PodcastMediaAdapter
import com.dalravan.paramount.utils.ViewModelFactories
import com.dalravan.paramount.viewModel.MediaViewModel

/**
 * Phone list of the audio podcasts: the header row (text, image, subscription) and one row per
 * episode. The list is kept in Room; the view model's repository fetches it from the podcast API
 * when it is built, and a swipe fetches it again.
 */
class AudioListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var viewModel: MediaViewModel
    private lateinit var adapter: PodcastMediaAdapter

    /**
     * Set by a swipe and cleared once the next list has been handed to the adapter, which then
     * reloads its header.
     */
    private var refresh = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_audio_list, container, false)
        recyclerView = rootView.findViewById(R.id.audioRecyclerView)
        swipeRefresh = rootView.findViewById(R.id.audioSwipeRefresh)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The repository reads the activity's preferences, so the view model is made once the
        // fragment is attached.
        viewModel = ViewModelProvider(this, ViewModelFactories.createViewModelFactory(requireActivity(), this))
            .get(MediaViewModel::class.java)
        adapter = PodcastMediaAdapter(viewModel, requireActivity(), this)
        recyclerView.adapter = adapter
        swipeRefresh.setOnRefreshListener(this)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Room emits the stored rows of both types; the adapter keeps the audio ones.
        viewModel.getMediaList().observe(viewLifecycleOwner, Observer { medias: List<Media> ->
            adapter.setVideo(medias, refresh)
            refresh = false
        })
    }

    override fun onRefresh() {
        // The swipe spinner stops at once; the fetched rows reach the list through Room.
        swipeRefresh.isRefreshing = false
        refresh = true
        viewModel.getVideoRepository().getAllMedia()
    }
}
