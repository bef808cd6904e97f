package com.google.firebase.h;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Process-wide registry of library versions that {@link c_2} appends to the user agent. */
public class d_2 {
  private static final d_2 INSTANCE = new d_2();

  private final Set<f_2> versions = new HashSet<>();

  d_2() {}

  /** The shared registry. */
  public static d_2 b() {
    return INSTANCE;
  }

  /** Registers a library name and version; registering the same pair again changes nothing. */
  public void a(String libraryName, String version) {
    synchronized (versions) {
      versions.add(new f_2(libraryName, version));
    }
  }

  /** A snapshot of the registered versions. */
  Set<f_2> a() {
    synchronized (versions) {
      return Collections.unmodifiableSet(new HashSet<>(versions));
    }
  }
}
