/*
 * Keeps one eagerly built, process-wide set of library name and version pairs. Writers and readers
 * both lock the set itself. Readers get a copied, read-only view, so later registrations never
 * change a set that is being iterated.
 */
package com.google.firebase.h;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registry of library versions that {@link c_2} appends to the user agent.
 */
public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

  /**
   * Guarded by its own monitor rather than the registry's.
   */
  private final Set<LibraryVersion> versions = new HashSet<>();

  GlobalLibraryVersionRegistrar() {}

  /** The shared registry. */
  public static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  /** Registers a library name and version; registering the same pair again changes nothing. */
  public void registerVersion(String libraryName, String version) {
    synchronized (versions) {
      // LibraryVersion compares both fields, which is what makes a repeat pair a no-op here.
      versions.add(new LibraryVersion(libraryName, version));
    }
  }

  /** A snapshot of the registered versions. */
  Set<LibraryVersion> getRegisteredVersions() {
    synchronized (versions) {
      return Collections.unmodifiableSet(new HashSet<>(versions));
    }
  }
}
