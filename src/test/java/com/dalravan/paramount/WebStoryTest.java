/*
 * Opens the PARAMOUNT_STORY section from MainActivity and checks the WebStoryFragment's WebView.
 * The test covers the bundled asset page it loads, its JavaScript and DOM storage settings, and
 * the statistic the screen sends to BackendStandIn.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalravan.paramount.fragment.VideoListFragment;
import com.dalravan.paramount.fragment.WebStoryFragment;
import com.dalravan.paramount.podcast.MenuAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** CHANNEL STORY shows the bundled story page with JavaScript and DOM storage, and logs the screen. */
@RunWith(RobolectricTestRunner.class)
public class WebStoryTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    @Test
    public void channelStoryLoadsBundledPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The switch is made only after the default section has loaded.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        activity.displayView(MenuAdapter.MenuSection.PARAMOUNT_STORY);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof WebStoryFragment);

        WebView webView = activity.findViewById(R.id.webView);
        // Robolectric's WebView records the last URL it was given instead of rendering it.
        assertEquals("file:///android_asset/webview.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // Opening the asset throws IOException if webview.html is not bundled, so this checks that
        // the loaded file exists.
        activity.getAssets().open("webview.html").close();
        // The screen's statistic carries the section in resource_value and arrives asynchronously.
        TestBackend.waitFor(() -> BackendStandIn.records("statistic").stream().anyMatch(r -> "paramount_story".equals(r.get("resource_value"))));
    }
}
