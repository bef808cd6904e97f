package com.google.firebase.h;

/** Component factory that creates a {@link c_2} from the registered user agent parts. */
final class b_2 implements com.google.firebase.components.g_2 {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.g_2 a() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {

    // Collects every registered f_2 as a set and pairs it with d_2.b().
    return new c_2(
            container.b(f_2.class), d_2.b());
  }
}
