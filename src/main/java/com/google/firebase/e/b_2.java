package com.google.firebase.e;

import android.content.Context;

import com.google.firebase.components.n;

/** Combines the per-SDK and the global collection flags into a single collection level. */
public class b_2 implements c_2 {

  private d_2 a;

  b_2(Context context) {
    a = d_2.a(context);
  }

  @Override
  public c_2.a_2 a(String sdkName) {
    // One timestamp is read so both flag lookups judge the same instant.
    long now = System.currentTimeMillis();
    boolean sdkCollectionEnabled = a.a(sdkName, now);
    boolean globalCollectionEnabled = a.a(now);

    // Both flags on gives COMBINED, one flag alone names that flag, and neither gives NONE.
    if (sdkCollectionEnabled && globalCollectionEnabled) {
      return c_2.a_2.COMBINED;
    } else if (globalCollectionEnabled) {
      return c_2.a_2.GLOBAL;
    } else if (sdkCollectionEnabled) {
      return c_2.a_2.SDK;
    } else {
      return c_2.a_2.NONE;
    }
  }

  public static com.google.firebase.components.d_2<c_2> a() {
    // The nested c_2.a_2 hides the factory class, so it is named in full
    return com.google.firebase.components.d_2.a(c_2.class)
        .a(n.b(Context.class))
        .a(com.google.firebase.e.a_2.a())
        .b();
  }
}
