/*
 * Shows a two-column vertical grid of videos for a label from SmvManager, with pull-to-refresh,
 * and plays a tapped video in ExoPlayerActivtiy. onResume and onRefresh both call loadVideos,
 * which hides the grid, shows the progress bar and fetches the page. Its callback shows the empty
 * text or hands the page to populateGrid. populateGrid takes the first page item as featured and
 * the playable VodElements as the list, then builds a CarouselAdapter in which position 0 is the
 * featured item. playItem stops and unbinds the player service before starting the activity with a
 * one-item playlist.
 */
package com.dalravan.paramount.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalravan.paramount.ExoPlayerActivtiy;
import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.R;
import com.dalravan.paramount.podcast.CarouselAdapter;
import com.dalravan.paramount.podcast.ListDividerDecoration;
import com.dalravan.paramount.radio.RadioController;
import com.dalravan.paramount.services.ExoPlayerService;
import com.dalravan.smv_lib.SmvManager;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.model.ItemType;
import com.dalravan.smv_lib.model.MediaElement;
import com.dalravan.smv_lib.model.SmvPage;
import com.dalravan.smv_lib.model.VodElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private final static String DEFAULT_LABEL = "podcast-paramount-buzz";

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private List<MediaElement> items = new ArrayList<>();
    /**
     * Rebuilt on each populateGrid from every item of type VOD in the unfiltered page, whether or
     * not it has a stream URL.
     */
    private ArrayList<VodElement> vodItems;
    private MediaElement featured;
    /**
     * The label starts as DEFAULT_LABEL and changes only when readLabelArgument reads the
     * "labelList" argument, which loadVideos reads before each fetch.
     */
    private String label = DEFAULT_LABEL;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

    private ProgressBar progressBar;

    SmvManager dataSource = MainActivity.smvManager;

    public VideoListFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch runs on every resume, including the return from the player, so the grid is
        // reloaded each time the fragment comes back.
        loadVideos();
        SmvAnalytics.Companion.getInstance().logScreenName("videos");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_grid_page,
                container, false);
        recyclerView = rootView.findViewById(R.id.itemPagesRV);
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity().getApplicationContext(), GridLayoutManager.VERTICAL));
        // Vertical by default with two spans, so type 1 cells sit two per row.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        emptyView = rootView.findViewById(R.id.empty_text);
        progressBar = rootView.findViewById(R.id.progress);
        // A pull on the layout calls onRefresh on this fragment.
        swipeRefresh.setOnRefreshListener(this);
        return rootView;
    }

    private void loadVideos() {
        boolean updateView = readLabelArgument();
        progressBar.setVisibility(View.VISIBLE);
        // The grid stays hidden, with its child views dropped, until populateGrid makes it
        // visible; after an empty result it remains hidden.
        recyclerView.setVisibility(View.GONE);
        recyclerView.removeAllViewsInLayout();

        dataSource.fetchSettings(label, page -> {

            if(page.getItemList().size()==0){
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Only the empty branch checks the refresh indicator, because onRefresh turns the
                // indicator off before it calls loadVideos.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }else{
                populateGrid(page, updateView);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        });
    }

    // Returns true when no label argument could be read
    private boolean readLabelArgument() {
        try {
            // Bundle.getString returns null for a missing key instead of throwing, so the catch is
            // reached when getArguments() is null and label keeps its previous value.
            label = getArguments().getString("labelList");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is dropped at once, and the progress bar shown by loadVideos marks the
        // reload instead.
        swipeRefresh.setRefreshing(false);
        loadVideos();
    }

    private void populateGrid(SmvPage smvPage, boolean updateView) {

        featured = null;
        items.clear();

        items = smvPage.getItemList();
        // Taken from the unfiltered list, so featured may be an item that is not among the
        // filtered items.
        featured = smvPage.getItemList().get(0);

        recyclerView.setVisibility(View.VISIBLE);

        vodItems = new ArrayList<>();

        List<MediaElement> filterList  = new ArrayList<>();
        for(int i= 0; i<items.size(); i++ ){
           // Only VodElement items with a stream URL are kept; other kinds (live, menu, webpage) are not.
           if(items.get(i) instanceof VodElement && ((VodElement) items.get(i)).getStreamUrl()!=null){
                filterList.add(items.get(i));
           }
        }

        items = filterList;

        // Filters by ItemType over the unfiltered list, so a VOD item with a null stream URL goes
        // into vodItems but not into items.
        for (MediaElement item : smvPage.getItemList()) {
            if (item.getType() == ItemType.VOD) {
                vodItems.add((VodElement)item);
            }

        }
        // Layout manager, adapter and span lookup are installed only when updateView is true.
        if (updateView) {
            CarouselAdapter adapter = new CarouselAdapter(featured, items, getActivity());
            adapter.setOnItemClickListener((view, position) -> {
                // Position 0 is the featured entry and every later position is shifted by one. For
                // example, position 3 plays items.get(2).
                MediaElement clickedItem = (position == 0) ? featured : items.get(position - 1);
                playItem(clickedItem);
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            // View type 0 spans both columns, as a full-width row, and type 1 takes one column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 2;
                        case 1:
                            return 1;
                        default:
                            return -1;
                    }
                }
            });
        }

    }

    private void playItem(MediaElement item) {
        MainActivity act = (MainActivity) getActivity();
        ExoPlayerService exoPlayerService = act.getExoPlayerService();
        if (exoPlayerService.isPlaying()) {
            exoPlayerService.stop();
        }
        // Stopping and unbinding happen before the type check, so a non-VOD item also ends
        // playback and then does nothing more.
        act.unbindService(act.getConnection());
        switch (item.getType()) {

            case VOD:
                act.hideBottomSheet();
                VodElement vodElement = (VodElement) item;
                Intent intent = new Intent(getActivity(), ExoPlayerActivtiy.class);
                RadioController.getInstance().stop();
                intent.putExtra("isPlaylist", true);

                Bundle extras = new Bundle();
                Intent audioServiceIntent = new Intent(getActivity(), ExoPlayerService.class);
                ArrayList<VodElement> videoPlaylist = new ArrayList<VodElement>();
                videoPlaylist.add(vodElement);
                // The player receives the single video as a one-element ArrayList under
                // "video_playlist".
                extras.putParcelableArrayList("video_playlist", videoPlaylist);
                intent.putExtras(extras);
                startActivityForResult(intent, 0);

                Map<String, String> params = new HashMap<>();
                params.put("id", vodElement.getId() + "");
                params.put("title", item.getTitle());
                // Playback is logged with the video's id and URL.
                SmvAnalytics.Companion.getInstance().logVod(vodElement.getId(), vodElement.getUrl());
                break;
            default:
                //do nothing
        }
    }
}
