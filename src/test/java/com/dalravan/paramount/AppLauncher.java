/*
 * Boots the app under Robolectric on a fixed phone-sized screen and switches to one menu section.
 * For three seconds it then pumps the main looper and follows any activity that MainActivity
 * starts. Whichever activity ends up shown is dumped twice: its visible texts go to standard
 * output depth first, and its drawn window goes to a PNG file.
 */
package com.dalravan.paramount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravan.paramount.podcast.MenuAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its users would, here under Robolectric against the backend stand-in: App, then
 * MainActivity, then the section given by -Dsection (default VIDEOS). Prints the texts on screen and
 * saves target/screen.png. Run by the README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        // A 411 by 891 dp screen gives the layouts and the screenshot a set size.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) != null);
        // valueOf throws IllegalArgumentException for a name that is not a MenuSection constant.
        MenuAdapter.MenuSection section = MenuAdapter.MenuSection.valueOf(System.getProperty("section", "VIDEOS"));
        main.displayView(section);
        Activity shown = main;
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Runs posted main-thread work; the sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            // Each call takes one started intent off the queue. Only starts made by MainActivity
            // are seen, not those made by an activity built here.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // The last explicit intent wins, and its extras reach the new activity through
                // buildActivity.
                shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            }
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName() + " / " + section);
        printTexts(root);
        // The size comes from the decor view's layout; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
