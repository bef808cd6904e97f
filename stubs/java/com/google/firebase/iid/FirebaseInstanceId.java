/*
 * Stand-in for Firebase Instance ID (firebase-iid): the push token is issued by Google's servers through
 * Play services, which can't be had here. Written from the app's calls only, it plays the token service's
 * part: getToken returns a token that it issues itself (random, kept for the install in the running app's
 * SharedPreferences, as the real API takes no Context); a token delivered to the messaging stand-in's
 * onNewToken becomes the one getToken returns (setToken).
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
    }

    /**
     * Here the token is never null, since one is made on the first call; the real getToken can
     * return null while a token is still being fetched.
     */
    public synchronized String getToken() {
        String token = store().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            setToken(token);
        }
        return token;
    }

    public synchronized void setToken(String token) {
        store().edit().putString("token", token).commit();
    }
}
