/*
 * Drives MainActivity under Robolectric to check that each menu row swaps the main container to
 * its section, and that the radio section opens both from displayView and from a launch intent
 * extra. TestBackend.start before each test and TestBackend.finish after it bracket every case.
 * waitForSection polls the fragment manager until the main container holds a fragment of the
 * wanted class.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.fragment.AudioListFragment;
import com.dalravan.paramount.fragment.InfoWebFragment;
import com.dalravan.paramount.fragment.PaywallFragment;
import com.dalravan.paramount.fragment.PodcastFragment;
import com.dalravan.paramount.fragment.RadioPlayerFragment;
import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.fragment.WebStoryFragment;
import com.dalravan.paramount.podcast.MenuAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each menu row opens its section; RADIOS opens through displayView and the radio notification's extra. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    /**
     * Polls through TestBackend.waitFor; isInstance also accepts subclasses of the wanted section.
     */
    private static void waitForSection(MainActivity activity, Class<? extends Fragment> section) throws Exception {
        TestBackend.waitFor(() -> section.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container)));
    }

    @Test
    public void eachRowOpensItsSection() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForSection(activity, VideoListFragment.class);
        RecyclerView menu = activity.findViewById(R.id.activity_main_menu);
        MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
        // Parallel arrays: index i pairs the label expected on adapter row rows[i] with the
        // fragment its tap must open. For example, i = 0 binds row 4, expects "PODCASTS" and waits
        // for PodcastFragment. GRILLE TV has null because its tap starts EpgActivity instead of
        // swapping a fragment, and that is checked after the loop.
        String[] labels = {"PODCASTS", "VIDEOS", "LIVE TV", "CHANNEL STORY", "INFOS", "GRILLE TV"};
        int[] rows = {4, 0, 1, 3, 5, 2};
        Class<?>[] sections = {PodcastFragment.class, VideoListFragment.class, PaywallFragment.class, WebStoryFragment.class,
                InfoWebFragment.class, null};
        for (int i = 0; i < rows.length; i++) {
            // only the first row is laid out on a small screen: tap each row through a holder of the adapter
            MenuAdapter.MenuViewHolder holder = adapter.createViewHolder(menu, 0);
            adapter.bindViewHolder(holder, rows[i]);
            assertEquals(labels[i], holder.titleView.getText().toString());
            holder.itemView.performClick();
            if (sections[i] != null) {
                waitForSection(activity, (Class<? extends Fragment>) sections[i]);
            }
            // Index 0 is the PODCASTS row, the only one that fills the second container.
            if (i == 0) {
                // PODCASTS also shows the audio list under the video list
                TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_second_container) instanceof AudioListFragment);
                assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_second_container).getVisibility());
            }
        }
        // Sections opened after PODCASTS hide the second container again.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_second_container).getVisibility());
        // The last tapped row, GRILLE TV, leaves the EpgActivity start request queued on the
        // activity's shadow.
        assertEquals(EpgActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // RADIOS is not among the rows tapped above, so it is opened directly.
        activity.displayView(MenuAdapter.MenuSection.RADIOS);
        waitForSection(activity, RadioPlayerFragment.class);
    }

    @Test
    public void radioNotificationExtraOpensRadios() throws Exception {
        // The "showAudioFrag" extra at launch must make MainActivity open the radio player instead
        // of its default section.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("showAudioFrag", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForSection(activity, RadioPlayerFragment.class);
    }
}
