/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): delivery needs
 * Google's servers and Play services, which can't be had here. Written from the app's calls only: a
 * plain Service whose onMessageReceived / onNewToken do nothing until a subclass overrides them; a test
 * or the messaging stand-in calls them directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
