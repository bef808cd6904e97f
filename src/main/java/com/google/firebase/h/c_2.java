package com.google.firebase.h;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

/** Builds the user agent string from the registered {@link LibraryVersion} parts. */
public class c_2 implements UserAgentPublisher {
  private final String componentUserAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  c_2(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar registrar) {
    // The registered parts are joined once here, and only the registrar's parts are re-read on each
    // call.
    this.componentUserAgent = toUserAgent(set);
    this.registrar = registrar;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(b_2.getInstance())
        .build();
  }

  @Override
  public String getUserAgent() {
    // With no extra parts, no trailing space is added.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return this.componentUserAgent;
    }

    return this.componentUserAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
  }

  // Joins the parts as "first/second" entries separated by spaces
  private static String toUserAgent(Set<LibraryVersion> set) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<LibraryVersion> iterator = set.iterator(); iterator.hasNext(); ) {
      LibraryVersion userAgentPart = iterator.next();
      sb.append(userAgentPart.getLibraryName());
      sb.append('/');
      sb.append(userAgentPart.getVersion());
      // Example: parts (a, 1) and (b, 2) give "a/1 b/2".
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
