/*
 * Stand-in for Firebase Instance ID (firebase-iid): the push token is issued by Google's servers through
 * Play services, which can't be had here. Written from the app's calls only: getToken returns the token
 * that a test or the messaging stand-in has set with setToken, and null until then.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
