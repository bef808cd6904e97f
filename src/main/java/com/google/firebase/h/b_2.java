package com.google.firebase.h;

/** Component factory that creates a {@link c_2} from the registered user agent parts. */
final class b_2 implements com.google.firebase.components.ComponentFactory {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.ComponentFactory a() {
    return a;
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {

    // Collects every registered f_2 as a set and pairs it with d_2.b().
    return new c_2(
            container.setOf(f_2.class), d_2.b());
  }
}
