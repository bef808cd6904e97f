package com.google.firebase.e;

import android.content.Context;

import com.google.firebase.components.e_2;
import com.google.firebase.components.g_2;

/** Component factory that creates a {@link b_2} from the container's {@link Context}. */
final class a_2 implements g_2 {

  private static final a_2 a = new a_2();

  private a_2() {}

  /** Returns the shared instance; the factory holds no state. */
  public static g_2 a() {
    return a;
  }

  @Override
  public Object a(e_2 container) {
    // Each call builds a new b_2 from the Context the container supplies.
    return new b_2(container.a(Context.class));
  }
}
