/*
 * Receives push messages, reads a JSON payload from the "message" data field and posts a
 * notification that opens MainActivity with the text attached. onMessageReceived parses the
 * payload and hands it to showNotification, which builds the same tap intent on every API level.
 * On Android O and later, showNotification first registers a notification channel, as those
 * versions require. A new token triggers re-registration through the manager held in a static
 * field of MainActivity.
 */
package com.dalravan.paramount;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle messages received by firebase.
 */
public class SmvFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    try {
      // Messages without a "message" data field are ignored. That field holds JSON with a
      // "message" text and a numeric "uniq_id".
      if (remoteMessage.getData().get("message") != null) {
        JSONObject json = new JSONObject(remoteMessage.getData().get("message"));
        // A missing key or a non-integer uniq_id throws JSONException, which the catch below
        // takes, so no notification is posted.
        showNotification(json.getString("message"), json.getInt("uniq_id"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called when the firebase token is refreshed.
   *
   * @param token the new token.
   */
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Reads the static smvManager field of MainActivity, so that field must already be set when a
    // token arrives.
    MainActivity.smvManager.sendRegistrationId();
    SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("mSharedPreference",
        Context.MODE_PRIVATE);
  }

  /**
   * method to display notification.
   *
   * @param message text of the notification.
   * @param id notification id.
   */
  private void showNotification(String message, int id) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.setAction("notification");
      intent.putExtra("message", message);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // uniq_id is both the request code and the notification id. A new id gets its own pending
      // intent and notification; a repeated id replaces the earlier one, and FLAG_UPDATE_CURRENT
      // puts in the newest message extra.
      PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      String CHANNEL_ID = "PARAMOUNT";
      // Creating a channel whose id already exists does not add a second one, so this can run for
      // every message.
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.app_name),
          NotificationManager.IMPORTANCE_DEFAULT);

      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.ic_stat_ic_notification)
          .setContentTitle(getApplicationContext().getString(R.string.app_name))
          .setContentText(message)
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setChannelId(CHANNEL_ID)
          .setContentIntent(contentIntent);

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      notificationManager.createNotificationChannel(channel);
      notificationManager.notify(id, notificationBuilder.build());
    } else {
      // Before O there are no channels, so the builder is the same except that it has no
      // setChannelId and nothing is created.
      Intent intent = new Intent(this, MainActivity.class);
      intent.setAction("notification");
      intent.putExtra("message", message);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.ic_stat_ic_notification)
          .setContentTitle(getApplicationContext().getString(R.string.app_name))
          .setContentText(message)
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setContentIntent(contentIntent);

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      notificationManager.notify(id, notificationBuilder.build());
    }
  }
}
