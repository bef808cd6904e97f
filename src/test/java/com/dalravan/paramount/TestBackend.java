/*
 * Shared setup for the Robolectric tests. start() brings up BackendStandIn and clears every static
 * singleton the app keeps, so each test builds its managers, database, broadcasts and process
 * lifecycle afresh. finish() stops what a test leaves running. waitFor and runClock pump the main
 * looper until an asynchronous result shows. Tests call start() in @Before and finish() in @After,
 * use the waiting helpers in between, and may wrap steps in offline().
 */
package com.dalravan.paramount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalravan.paramount.radio.RadioController;
import com.dalravan.paramount.room.SmvRoomDatabase;
import com.dalravan.paramount.services.ExoPlayerService;
import com.dalravan.smv_lib.SmvManager;
import com.dalravan.smv_lib.analytics.SmvAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Test helpers: the backend stand-in on this machine, a fresh library state, waiting for answers. */
public final class TestBackend {
    private TestBackend() {
    }

    /** Starts the stand-in once (port 443, the hosts file points the app's host names here) and forgets earlier tests. */
    public static void start() throws Exception {
        BackendStandIn.start(Paths.get("stubs/backend"), 443);
        BackendStandIn.reset();
        // SmvManager keeps its state in static fields that outlive a test. A boolean field gets
        // false because setting null on a primitive field throws IllegalArgumentException; object
        // fields get null.
        for (String name : new String[]{"instance", "sessionReady", "retryAttempted"}) {
            Field field = SmvManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        // The other singletons are cleared the same way, so the next access builds new ones rather
        // than handing back objects from an earlier test.
        MainActivity.smvManager = null;
        Field analytics = SmvAnalytics.class.getDeclaredField("_instance");
        analytics.setAccessible(true);
        analytics.set(null, null);
        Field radio = RadioController.class.getDeclaredField("instance");
        radio.setAccessible(true);
        radio.set(null, null);
        RadioController.currentTrack = null;
        SmvRoomDatabase.instance = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);   // no receivers of earlier tests' activities
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers as the process starts: ProcessLifecycleOwnerInitializer starts the
        // process lifecycle App observes. Each test is a new process: its owner starts afresh with App's observer
        LifecycleOwner process = ProcessLifecycleOwner.get();
        // A fresh registry drops the previous test's observers and state. The counters at zero and
        // both sent flags true put the owner back in its starting shape, with no pause or stop
        // waiting to be dispatched.
        ReflectionHelpers.setField(process, "mRegistry", new LifecycleRegistry(process));
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        // App's observer goes onto the new registry before the initializer runs, so it is in place
        // when the initializer attaches the owner to this application.
        process.getLifecycle().addObserver(ReflectionHelpers.getField(app, "lifeCycleObserver"));
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // MainActivity binds the playback service on start: Android would create it, Robolectric needs it named
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                Robolectric.setupService(ExoPlayerService.class).onBind(null));
    }

    /** Ends what a test leaves running (network answers on their way, players' threads), so that none reaches the next test. */
    public static void finish() {
        ((App) RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        // By this point every queued request has been cancelled, since the filter accepts all.
        // ExoPlayer's playback threads are HandlerThreads with this name prefix, and quitting them
        // keeps them from running into the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().startsWith("ExoPlayer:")) {
                ((HandlerThread) thread).quit();
            }
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15 s deadline is real time, because answers come from other threads whatever
        // Robolectric's clock says. The condition is tested first, so one that already holds
        // returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs what the other threads posted to the main looper, and the 20 ms sleep
            // lets them progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and Robolectric's clock in 100 ms steps until the condition holds (players' threads keep that clock). */
    public static void runClock(BooleanSupplier condition) throws InterruptedException {
        // There are at most 300 steps of 100 ms, so the clock may move 30 s before the timeout,
        // which with the sleeps is at least 3 s of real time. For example, a player ready after
        // 2.5 s of clock time returns after 25 steps.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 300) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the paused looper's clock forward and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the action while the stand-in is down (every request fails with a network error), then starts it again. */
    public static void offline(Action action) throws Exception {
        BackendStandIn.stop();
        // The restart sits in finally, so an action that throws still leaves the backend running
        // for later tests.
        try {
            action.run();
        } finally {
            BackendStandIn.start(Paths.get("stubs/backend"), 443);
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so test bodies passed to offline()
     * can call throwing helpers.
     */
    public interface Action {
        void run() throws Exception;
    }
}
