/*
 * Shows a sideways-scrolling grid of videos fetched from SmvManager for a label, and opens the
 * player when one is tapped. loadVideos reads the label, shows the progress bar and calls
 * fetchSettings. Its callback either shows the empty text or hands the page to populateRow, which
 * keeps the playable VodElements and builds a PromoAdapter. A click goes to playItem, which stops
 * and unbinds MainActivity's ExoPlayerService and then starts ExoPlayerActivtiy with a one-item
 * playlist. The fetch runs once per created view, from onCreateView.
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

import com.dalravan.paramount.ExoPlayerActivtiy;
import com.dalravan.paramount.MainActivity;
import com.dalravan.paramount.R;
import com.dalravan.paramount.podcast.ListDividerDecoration;
import com.dalravan.paramount.podcast.PromoAdapter;
import com.dalravan.paramount.radio.RadioController;
import com.dalravan.paramount.services.ExoPlayerService;
import com.dalravan.smv_lib.SmvManager;
import com.dalravan.smv_lib.analytics.SmvAnalytics;
import com.dalravan.smv_lib.model.MediaElement;
import com.dalravan.smv_lib.model.SmvPage;
import com.dalravan.smv_lib.model.VodElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalVideoFragment extends Fragment {

    /**
     * Used only when readLabelArgument cannot replace label, which it tries before every fetch.
     */
    private final static String DEFAULT_LABEL = "podcast-paramount-buzz";

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private List<MediaElement> items = new ArrayList<>();
    private MediaElement featured;
    private String label = DEFAULT_LABEL;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Copied from MainActivity's static field when the fragment is constructed, so it holds
     * whatever manager existed at that moment.
     */
    SmvManager dataSource = MainActivity.smvManager;

    public HorizontalVideoFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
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
        emptyView = rootView.findViewById(R.id.empty_text);
        recyclerView = rootView.findViewById(R.id.itemPagesRV);
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity().getApplicationContext(), GridLayoutManager.HORIZONTAL));
        // With horizontal orientation, the span count 3 means three cells are stacked in each
        // column and the grid scrolls sideways.
        layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.HORIZONTAL, false);
        progressBar = rootView.findViewById(R.id.progress);
        recyclerView.setLayoutManager(layoutManager);

        // The fetch starts when the view is created, so each new view triggers one load. onResume only
        // logs the screen name.
        loadVideos();

        return rootView;
    }

    private void loadVideos() {
        // Read before the progress bar shows, so the fetch always uses the label as it stands at
        // this call.
        boolean updateView = readLabelArgument();
        progressBar.setVisibility(View.VISIBLE);
        dataSource.fetchSettings(label, page -> {

            // A page with no items shows the empty text and leaves any earlier adapter in place.
            if(page.getItemList().size()==0){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                // The label argument was read before the fetch; whether it was read decides the adapter.
                populateRow(page, updateView);
                emptyView.setVisibility(View.GONE);

            }
            progressBar.setVisibility(View.GONE);
        });
    }

    // Returns true when no label argument could be read
    private boolean readLabelArgument() {
        // Bundle.getString returns null for a missing key instead of throwing, so the catch is
        // reached when getArguments() itself is null; label then keeps its previous value.
        try {
            label = getArguments().getString("labelList");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void populateRow(SmvPage smvPage, boolean updateView) {

        featured = null;
        items.clear();

        items = smvPage.getItemList();
        ArrayList<VodElement> vodItems = new ArrayList<>();
        List<MediaElement> filterList  = new ArrayList<>();

        for(int i= 0; i<items.size(); i++ ){
            // Only VodElement items with a stream URL are kept; other kinds (live, menu, webpage) are not.
            if(items.get(i) instanceof VodElement && ((VodElement) items.get(i)).getStreamUrl()!=null){
                filterList.add(items.get(i));
            }
        }

        items = filterList;

        // Taken from the unfiltered list, so featured can be an item the filter dropped. For a
        // page [live, vodA, vodB], featured is live and items is [vodA, vodB].
        featured = smvPage.getItemList().get(0);

        // The adapter, click handler and span lookup are installed only when updateView is true.
        if (updateView) {
            PromoAdapter adapter = new PromoAdapter(featured, items, getActivity());
            adapter.setOnItemClickListener((view, position) -> {
                // The adapter position is used directly as an index into the filtered items.
                MediaElement clickedItem = items.get(position);
                playItem(clickedItem);
            });

            recyclerView.setAdapter(adapter);

            // View type 0 fills all three spans, taking a whole column, and type 1 takes a single
            // cell. A type 0 entry followed by six type 1 entries fills one full column and then
            // two columns of three cells.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 3;
                        case 1:
                            return 1;
                        default:
                            return -1;
                    }
                }
            });
        }

    }

    /**
     * The player service is stopped and unbound before the item type is checked, so a non-VOD item
     * still ends playback but opens nothing.
     */
    private void playItem(MediaElement item) {

        MainActivity act = (MainActivity) getActivity();
        ExoPlayerService exoPlayerService = act.getExoPlayerService();
        if (exoPlayerService.isPlaying()) {
            exoPlayerService.stop();
        }
        act.unbindService(act.getConnection());
        switch (item.getType()) {

            case VOD:
                act.hideBottomSheet();
                VodElement vodElement = (VodElement) item;
                Intent intent = new Intent(getActivity(), ExoPlayerActivtiy.class);
                RadioController.getInstance().stop();
                // The player receives the video as a one-element ArrayList under "video_playlist",
                // together with the isPlaylist flag.
                intent.putExtra("isPlaylist", true);

                Bundle extras = new Bundle();

                ArrayList<VodElement> videoPlaylist = new ArrayList<VodElement>();
                videoPlaylist.add(vodElement);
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
