/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): delivery needs Google's
 * servers and Play services, which can't be had here. Written from the app's calls only: a received
 * message holding its data payload.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * The real class is built from a Bundle, not a map.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
