package com.google.firebase.e;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Component factory that creates a {@link b_2} from the container's {@link Context}. */
final class a_2 implements ComponentFactory {

  private static final a_2 INSTANCE = new a_2();

  private a_2() {}

  /** Returns the shared instance; the factory holds no state. */
  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    // Each call builds a new b_2 from the Context the container supplies.
    return new b_2(container.get(Context.class));
  }
}
