/*
 * Shows one day's TV schedule in a list and scrolls to the first show that is on air once the page
 * resumes or becomes visible. The EPGDay constructor keeps the shows and also stores them in the
 * arguments bundle, so onCreateView can restore them when the fragment is rebuilt through the
 * no-argument constructor. onCreateView sets noData, and both onResume and setUserVisibleHint
 * check it before touching the list. The scroll is posted to the list so that it runs after the
 * adapter's rows are laid out.
 */
package com.dalravan.paramount.fragment;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalravan.paramount.R;
import com.dalravan.paramount.model.EPGDay;
import com.dalravan.paramount.model.ShowTV;
import com.dalravan.paramount.podcast.ShowListAdapter;

import java.util.ArrayList;

public class EpgDayFragment extends Fragment {

    private ListView listView;
    View rootView = null;
    private ArrayList<ShowTV> shows;
    /**
     * Starts true and becomes false only in onCreateView when a show list exists, so a visibility
     * callback that arrives before the view is created never reaches the still-null listView.
     */
    boolean noData = true;
    
    public EpgDayFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!noData) {
            // Posting delays the scroll until the UI thread's pending work, including layout of
            // the list, has run.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToFirstOnline();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Linear search for the first show whose isOnline() is true. For shows [off, off, on, on], i
     * stops at 2 and row 2 is scrolled to 5 pixels below the top; with no online show the list is
     * left where it is.
     */
    private void scrollToFirstOnline() {

        boolean found = false;
        Integer i = 0;
        // After the break, i holds the index of the first online show; if the loop runs out, i
        // equals shows.size() and found stays false.
        for (i = 0; i < shows.size(); ++i) {
            if (shows.get(i).isOnline()) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        listView.smoothScrollToPositionFromTop(i >= 0 ? i : 0, 5);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a pager switching to this page after onResume has already run, which would
        // otherwise leave the list unscrolled.
        if (isVisibleToUser) {
            if (!noData) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToFirstOnline();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
       
        rootView = inflater.inflate(
                R.layout.fragment_schedule,
                container, false);

        listView = rootView.findViewById(R.id.schedule_list);
        
        // On recreation the fragment is rebuilt with the no-argument constructor: its shows come
        // back from the arguments. With none (no schedule), only the empty text is shown.
        if (shows == null && getArguments() != null) {
            // The stored object was put there as an ArrayList of ShowTV by the EPGDay constructor,
            // so the unchecked cast matches it.
            shows = (ArrayList<ShowTV>) getArguments().getSerializable("shows");
        }
        if(shows==null){
            noData = true;
            TextView tv =rootView.findViewById(R.id.empty_schedule_text) ;
            tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Arial_Rounded_MT_Bold.TTF"));
            // The empty view takes the list's place whenever the list has no adapter rows.
            listView.setEmptyView(tv);
            tv.setVisibility(View.VISIBLE) ;
            return rootView;
        }
        noData = false;
        ShowListAdapter adapter = new ShowListAdapter(getActivity(), shows);
        listView.setAdapter(adapter);
        
        return rootView;
    }

    @SuppressLint("ValidFragment")
    public EpgDayFragment(EPGDay item) {
        // The shows are kept in the field for an immediate onCreateView and copied into the
        // arguments for later recreation.
        this.shows = item.getShowsTV();
        Bundle arguments = new Bundle();
        arguments.putSerializable("shows", shows);
        setArguments(arguments);
    }

}
