package com.google.firebase.h;

/** Component factory that creates a {@link c_2} from the registered user agent parts. */
final class b_2 implements com.google.firebase.components.ComponentFactory {

  private static final b_2 INSTANCE = new b_2();

  private b_2() {}

  public static com.google.firebase.components.ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(com.google.firebase.components.ComponentContainer container) {

    // Collects every registered LibraryVersion as a set and pairs it with the global registrar.
    return new c_2(
            container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }
}
