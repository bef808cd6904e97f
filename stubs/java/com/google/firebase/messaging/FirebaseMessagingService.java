/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): delivery needs
 * Google's servers and Play services, which can't be had here. Written from the app's calls only: a
 * plain Service whose onMessageReceived does nothing until a subclass overrides it, and whose onNewToken
 * makes the delivered token the one that the instance-id stand-in's getToken returns. A test plays
 * Google's part and calls them directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * The real base method does nothing; this one makes the token the one getToken returns.
     */
    public void onNewToken(String token) {
        FirebaseInstanceId.getInstance().setToken(token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
