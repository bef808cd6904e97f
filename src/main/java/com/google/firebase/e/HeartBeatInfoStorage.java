/*
 * Limits heart beats to one per key per day by storing the last send time in a private
 * SharedPreferences file. There is one key per SDK name plus a shared global key. getInstance
 * keeps the first instance for the whole process. Both public checks are synchronized, so a check
 * and its write happen together. A true result has already stamped now as the new send time.
 */
package com.google.firebase.e;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in SharedPreferences when a heart beat was last sent, per SDK and globally, so that
 * each is sent at most once a day.
 */
class HeartBeatInfoStorage {
  static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
  static final String GLOBAL_KEY = "fire-global";
  private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

  private static HeartBeatInfoStorage instance;

  private final SharedPreferences preferences;

  private HeartBeatInfoStorage(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  static synchronized HeartBeatInfoStorage getInstance(Context context) {
    if (instance == null) {
      instance = new HeartBeatInfoStorage(context);
    }
    return instance;
  }

  /** True (and the time is stored) when the SDK's heart beat was not sent in the day before now. */
  synchronized boolean shouldSendSdkHeartBeat(String sdkName, long now) {
    return shouldSend(sdkName, now);
  }

  /** True (and the time is stored) when the global heart beat was not sent in the day before now. */
  synchronized boolean shouldSendGlobalHeartBeat(long now) {
    return shouldSend(GLOBAL_KEY, now);
  }

  private boolean shouldSend(String key, long now) {
    // Example: stored 1,000 and now 1,000 + 86,399,999 gives false, while now 1,000 + 86,400,000
    // gives true. A key never written always sends. A now earlier than the stored time gives a
    // negative gap and so false.
    if (preferences.contains(key) && now - preferences.getLong(key, 0) < ONE_DAY_MILLIS) {
      return false;
    }
    // apply writes to disk later but updates the in-memory map at once, so the next check already
    // sees the new time.
    preferences.edit().putLong(key, now).apply();
    return true;
  }
}
