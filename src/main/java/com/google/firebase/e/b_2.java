/*
 * Produces a heart-beat code for each call by asking the shared storage whether the named SDK's
 * heart beat and the global one are due, and mapping the two answers to one value. component()
 * registers this class under HeartBeatInfo, with Context as a required dependency.
 */
package com.google.firebase.e;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;

/** Combines the per-SDK and the global "heart beat due" checks into a single heart-beat code. */
public class b_2 implements HeartBeatInfo {

  private HeartBeatInfoStorage storage;

  b_2(Context context) {
    storage = HeartBeatInfoStorage.getInstance(context);
  }

  @Override
  public HeartBeat getHeartBeatCode(String sdkName) {
    // One timestamp feeds both checks, so they judge the same moment.
    long now = System.currentTimeMillis();
    boolean sdkCollectionEnabled = storage.shouldSendSdkHeartBeat(sdkName, now);
    boolean globalCollectionEnabled = storage.shouldSendGlobalHeartBeat(now);

    // Both due gives COMBINED, only global gives GLOBAL, only the SDK gives SDK, and neither gives
    // NONE.
    if (sdkCollectionEnabled && globalCollectionEnabled) {
      return HeartBeat.COMBINED;
    } else if (globalCollectionEnabled) {
      return HeartBeat.GLOBAL;
    } else if (sdkCollectionEnabled) {
      return HeartBeat.SDK;
    } else {
      return HeartBeat.NONE;
    }
  }

  public static Component<HeartBeatInfo> component() {
    return Component.builder(HeartBeatInfo.class)
        .add(Dependency.required(Context.class))
        .factory(a_2.getInstance())
        .build();
  }
}
