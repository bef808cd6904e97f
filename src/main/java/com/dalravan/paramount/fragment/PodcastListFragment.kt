/*
 * Base of the podcast list screens: a subclass supplies its layout, list and swipe ids, builds its
 * adapter and shows each list. onCreateView inflates the layout, builds the MediaViewModel through
 * the shared factory and attaches the subclass's adapter; onViewCreated then observes the view
 * model's media list with the view lifecycle and passes each emission to showList. A swipe sets
 * the refresh flag and asks the repository for all media again, and the next emission carries that
 * flag and clears it. createAdapter runs before the first showList, because onCreateView runs
 * before onViewCreated.
 */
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
import com.dalravan.paramount.model.Media
import com.dalravan.paramount.utils.ViewModelFactories
import com.dalravan.paramount.viewModel.MediaViewModel

/**
 * The four podcast lists: the header (text, image, subscription) and one row per episode of the
 * fragment's type. The list is kept in Room; the view model's repository fetches it from the
 * podcast API when it is built, and a swipe fetches it again.
 */
abstract class PodcastListFragment(private val layout: Int, private val listId: Int, private val swipeId: Int) :
    Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var viewModel: MediaViewModel

    /**
     * Set by a swipe and cleared once the next list has been handed to the adapter, which then
     * reloads its header.
     */
    private var refresh = false

    /** The fragment's adapter, which keeps the rows of its type. */
    abstract fun createAdapter(viewModel: MediaViewModel): RecyclerView.Adapter<*>

    /**
     * Called on the main thread for each emission of the media list; refresh is true only for the
     * first emission after a swipe.
     */
    abstract fun showList(medias: List<Media>, refresh: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(layout, container, false)
        val recyclerView: RecyclerView = rootView.findViewById(listId)
        swipeRefresh = rootView.findViewById(swipeId)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The repository reads the activity's preferences, so the view model is made once the
        // fragment is attached.
        viewModel = ViewModelProvider(this, ViewModelFactories.createViewModelFactory(requireActivity(), this))
            .get(MediaViewModel::class.java)
        // The adapter is made after the view model because the adapters take it as their first
        // argument.
        recyclerView.adapter = createAdapter(viewModel)
        // This fragment is its own listener, so onRefresh below handles the swipe.
        swipeRefresh.setOnRefreshListener(this)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Room emits the stored rows of both types; the adapter keeps those of its type.
        viewModel.getMediaList().observe(viewLifecycleOwner, Observer { medias: List<Media> ->
            showList(medias, refresh)
            // Cleared after showList, so later emissions that no swipe caused reach the adapter
            // with false.
            refresh = false
        })
    }

    override fun onRefresh() {
        // The swipe spinner stops at once; the fetched rows reach the list through Room.
        swipeRefresh.isRefreshing = false
        // Set before the fetch so the emission that follows carries it; if no emission comes, the
        // flag waits for the next one.
        refresh = true
        viewModel.getVideoRepository().getAllMedia()
    }
}
