package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.fragment.VideoListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** Job 1: App and MainActivity start, register the device against the backend and show the menu and VIDEOS. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @Test
    public void firstRunRegistersThenShowsMenuAndVideos() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);

        assertEquals(1, BackendStandIn.records("device").size());
        assertEquals(1, BackendStandIn.records("token").size());
        SharedPreferences preferences = activity.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE);
        assertEquals(BackendStandIn.records("device").get(0).get("identity_key"), preferences.getString("identity_key", ""));
        assertFalse(preferences.getString("access_token", "").isEmpty());
        RecyclerView menu = activity.findViewById(R.id.activity_main_menu);
        assertEquals(6, menu.getAdapter().getItemCount());
    }
}
