/*
 * Drives VideoPlayerActivity through ShadowVideoView. The "playlist" extra lists pre-roll URLs,
 * the main video comes from "vod_url" or the intent's data, and "url_ad_click" names the page a
 * tap opens. Each test starts the activity, then fires the view's completion and error listeners
 * by hand to step through the list. It checks the URI handed to the player, what a touch starts,
 * and when the activity finishes.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;

/** The pre-roll player (Robolectric's VideoView stands in for the device's player). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String MAIN = "https://content.streamco.example/vod/main.mp4";

    /**
     * setup() runs create, start and resume, so the first pre-roll has already been handed to the
     * player and started when this returns.
     */
    private static VideoPlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /**
     * Builds the launch intent with the URLs as the "playlist" string list; callers add the main
     * video and the click URLs.
     */
    private static Intent intent(String... playlist) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putStringArrayListExtra("playlist", new ArrayList<>(Arrays.asList(playlist)));
        return intent;
    }

    private static ShadowVideoView player(VideoPlayerActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoview));
    }

    /**
     * Sends a lone ACTION_DOWN at (10, 10) with no ACTION_UP after it, so whatever the activity
     * does on a tap must come from the down event.
     */
    private static void touch(VideoPlayerActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void playsPrerollsThenTheVideoThenCloses() {
        Intent intent = intent("https://ads.example/ad1.mp4", "https://ads.example/ad2.mp4").putExtra("vod_url", MAIN);
        intent.putStringArrayListExtra("url_ad_click", new ArrayList<>(Arrays.asList("https://ads.example/click")));
        VideoPlayerActivity activity = start(intent);
        ShadowVideoView player = player(activity);
        assertEquals("https://ads.example/ad1.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Two taps during the first ad start exactly one activity: the click page opens once, and
        // the null check after it shows the second tap started nothing.
        touch(activity);
        touch(activity);
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(Uri.parse("https://ads.example/click"), click.getData());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each completion moves one step, ad1 to ad2 to the main video. A tap during the main
        // video opens nothing, and only the completion of the last item finishes the activity.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals("https://ads.example/ad2.mp4", player.getVideoURIString());
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(MAIN, player.getVideoURIString());
        touch(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsMoveOnAndNoUrlCloses() {
        VideoPlayerActivity activity = start(intent("https://ads.example/broken.mp4").setData(Uri.parse(MAIN)));
        ShadowVideoView player = player(activity);
        // The error listener returns true, so the error counts as handled. The broken pre-roll is
        // skipped for the main URL taken from the intent's data, and an error on that last item
        // closes the activity.
        assertTrue(player.getOnErrorListener().onError(null, 1, 0));
        assertEquals(MAIN, player.getVideoURIString());
        assertFalse(activity.isFinishing());
        player.getOnErrorListener().onError(null, 1, 0);
        assertTrue(activity.isFinishing());

        // With no playlist, no main URL and no data there is nothing to play, so the activity
        // finishes at once and toasts video_not_exists.
        activity = start(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.video_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewStartGoesOnWithTheCurrentVideo() {
        Intent intent = intent("https://ads.example/ad1.mp4").putExtra("vod_url", MAIN);
        intent.putStringArrayListExtra("url_ad_click", new ArrayList<>(Arrays.asList("https://ads.example/click")));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        ShadowVideoView player = player(controller.get());
        touch(controller.get());   // the ad's page opens, then the user comes back
        // Leaving and coming back after the click starts the same pre-roll again rather than
        // skipping it.
        controller.pause().stop().restart().resume();
        assertEquals("https://ads.example/ad1.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Once the ad completes the main video plays, and the round trip below must keep it
        // playing without finishing the activity.
        player.getOnCompletionListener().onCompletion(null);
        controller.pause().stop().restart().resume();   // away from the app during the video, then back
        assertEquals(MAIN, player.getVideoURIString());
        assertFalse(controller.get().isFinishing());
    }
}
