/*
 * Stand-in for Fabric's Crashlytics (com.crashlytics.android:crashlytics), which is not served on
 * Maven Central and reports to Fabric's servers. Written from the app's calls only: setString takes
 * the custom keys and log echoes the messages to logcat; nothing is reported.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * setString stores nothing here; Crashlytics attaches such keys to reports.
 */
public class Crashlytics {

    /** Custom key attached to the next crash report. */
    public static void setString(String key, String value) {
    }

    /** Log line for the next crash report, printed to logcat. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
