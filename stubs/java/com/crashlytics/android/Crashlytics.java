/*
 * Stand-in for Fabric's Crashlytics (com.crashlytics.android:crashlytics), which is not served on
 * Maven Central and reports to Fabric's servers. Written from the app's calls only: setString keeps
 * the custom keys and log keeps the messages (and echoes them to logcat), so they can be read back.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final List<String> logs = new ArrayList<>();

    /** Custom key attached to the next crash report. */
    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    /** Log line kept for the next crash report and printed to logcat. */
    public static synchronized void log(int priority, String tag, String msg) {
        logs.add(tag + ": " + msg);
        Log.println(priority, tag, msg);
    }

    public static synchronized Map<String, String> getKeys() {
        return new LinkedHashMap<>(keys);
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
