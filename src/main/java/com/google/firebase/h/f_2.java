package com.google.firebase.h;

import java.util.Objects;

/** One user agent part: a library name and its version, written as "name/version". */
public final class f_2 {
  private final String libraryName;
  private final String version;

  public f_2(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  /** The library name. */
  public String a() {
    return libraryName;
  }

  /** The library version. */
  public String b() {
    return version;
  }

  // Equal parts count once in the registered sets.
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof f_2)) {
      return false;
    }
    f_2 other = (f_2) o;
    return Objects.equals(libraryName, other.libraryName) && Objects.equals(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(libraryName, version);
  }
}
