/*
 * Tests SmvFirebaseMessagingService under Robolectric, with TestBackend started before and
 * finished after each test. Each test builds a fresh service and inspects what it posts through
 * the shadow NotificationManager. Payloads are fed to onMessageReceived by deliver. The tests
 * check notification id, channel, text and tap intent, then follow the tap into MainActivity. The
 * token test launches MainActivity first, so a device record and a first token record exist before
 * onNewToken is called.
 */
package com.dalravan.paramount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalravan.paramount.fragment.VideoListFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Map;

import backend.BackendStandIn;

/** The messaging service (Google's part played by the test) posts notifications and sends new tokens. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private SmvFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // buildService(...).create() runs the service's onCreate, so the service is ready just as
        // the platform would hand it over.
        service = Robolectric.buildService(SmvFirebaseMessagingService.class).create().get();
        // The shadow wraps the application's NotificationManager, so every notification the
        // service posts can be read back by the id it was posted under.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void finish() {
        TestBackend.finish();
    }

    private void deliver(String message) {
        // A null message yields a map with no "message" key, which exercises the missing-payload
        // path; otherwise the JSON text travels under "message".
        Map<String, String> data = message == null ? Collections.singletonMap("other", "x") : Collections.singletonMap("message", message);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void messageShowsNotificationWhoseTapOpensMainActivityWithTheText() throws Exception {
        // uniq_id 7 becomes the notification id, which is why getNotification(7) finds it.
        deliver("{\"message\":\"Nouvel épisode\",\"uniq_id\":7}");

        Notification notification = notifications.getNotification(7);
        assertEquals("PARAMOUNT", notification.getChannelId());
        assertEquals("Nouvel épisode", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent unwraps the PendingIntent to the Intent that a tap would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, tap).setup();   // the app was not running: first start
        // The dialog is shown asynchronously after start-up, so the test polls rather than
        // asserting at once.
        TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Nouvel épisode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Opening from a notification must also leave a statistic record with type notification
        // and action open on the backend.
        TestBackend.waitFor(() -> BackendStandIn.records("statistic").stream().anyMatch(r -> "notification".equals(r.get("type")) && "open".equals(r.get("action"))));
    }

    @Test
    public void repeatedIdReplacesAndBadPayloadsAreDropped() {
        // Five deliveries: ids 3 and 3, a missing payload, invalid JSON, then id 5; the repeat
        // replaces the first and the two bad ones post nothing, leaving exactly two.
        deliver("{\"message\":\"first\",\"uniq_id\":3}");
        deliver("{\"message\":\"second\",\"uniq_id\":3}");
        deliver(null);
        deliver("not json");
        deliver("{\"message\":\"other\",\"uniq_id\":5}");

        assertEquals(2, notifications.size());
        assertEquals("second", notifications.getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        // The tap intent of the replaced notification carries the newer text, not "first".
        assertEquals("second", shadowOf(notifications.getNotification(3).contentIntent).getSavedIntent().getStringExtra("message"));
        assertEquals("other", shadowOf(notifications.getNotification(5).contentIntent).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void newTokenIsSentToTheNotificationTokenUrl() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for VideoListFragment ensures start-up and device registration have finished
        // before the token changes.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof VideoListFragment);
        TestBackend.waitFor(() -> BackendStandIn.records("notification_token").size() == 1);   // the token issued at registration
        service.onNewToken("new");

        TestBackend.waitFor(() -> BackendStandIn.records("notification_token").size() == 2);
        // Index 1 is the record sent by onNewToken; index 0 came from registration.
        Map<String, String> sent = BackendStandIn.records("notification_token").get(1);
        assertEquals("new", sent.get("notification_token"));
        // The token is tied to the registered device through its identity_key.
        assertEquals(BackendStandIn.records("device").get(0).get("identity_key"), sent.get("device_token"));
        assertEquals("android", sent.get("type"));
    }
}
