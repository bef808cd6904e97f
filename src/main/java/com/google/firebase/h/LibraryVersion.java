/*
 * An immutable pair of a library name and a version, compared by value so that a set holds each
 * pair once.
 */
package com.google.firebase.h;

import java.util.Objects;

/** One user agent part: a library name and its version, written as "name/version". */
public final class LibraryVersion {
  private final String libraryName;
  private final String version;

  public LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  /** The library name. */
  public String getLibraryName() {
    return libraryName;
  }

  /** The library version. */
  public String getVersion() {
    return version;
  }

  // Equal parts count once in the registered sets.
  @Override
  public boolean equals(Object o) {
    // The class is final, so this instanceof test keeps equals symmetric; it also returns false
    // for null.
    if (!(o instanceof LibraryVersion)) {
      return false;
    }
    LibraryVersion other = (LibraryVersion) o;
    // Objects.equals accepts null fields, so two pairs with a null version still compare equal.
    return Objects.equals(libraryName, other.libraryName) && Objects.equals(version, other.version);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, as HashSet requires.
    return Objects.hash(libraryName, version);
  }
}
