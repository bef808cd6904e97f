/*
 * Checks that HeartBeatInfo's codes follow the send times kept in HeartBeatInfoStorage's
 * preferences. The first call for an SDK reports both beats, and a repeat reports none. A new SDK
 * on the same day reports only its own beat. Once the global time is moved back one day, only the
 * global beat is due. Each call updates the stored times, so the assertions depend on their order.
 */
package com.google.firebase.e;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatInfoTest {
  @Test
  public void heartBeatCodeFollowsStoredSendTimes() {
    Context app = RuntimeEnvironment.getApplication();
    HeartBeatInfo info = new b_2(app);
    assertEquals(HeartBeat.COMBINED, info.getHeartBeatCode("sdk-a")); // nothing stored yet
    assertEquals(HeartBeat.NONE, info.getHeartBeatCode("sdk-a")); // both sent just now
    assertEquals(HeartBeat.SDK, info.getHeartBeatCode("sdk-b")); // global already sent today
    // Move the global send time back one day: only the global heart beat is due again.
    SharedPreferences prefs =
        app.getSharedPreferences(HeartBeatInfoStorage.PREFERENCES_NAME, Context.MODE_PRIVATE);
    long sent = prefs.getLong(HeartBeatInfoStorage.GLOBAL_KEY, 0);
    // 24L * 60 * 60 * 1000 is 86,400,000 ms, one day, computed as a long.
    prefs.edit().putLong(HeartBeatInfoStorage.GLOBAL_KEY, sent - 24L * 60 * 60 * 1000).commit();
    assertEquals(HeartBeat.GLOBAL, info.getHeartBeatCode("sdk-a"));
  }
}
