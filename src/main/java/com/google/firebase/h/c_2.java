package com.google.firebase.h;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

/** Builds the user agent string from the registered {@link f_2} parts. */
public class c_2 implements UserAgentPublisher {
  private final String a;
  private final d_2 b;

  c_2(Set<f_2> set, d_2 controller) {
    // The registered parts are joined once here, and only the d_2 parts are re-read on each call.
    this.a = a(set);
    this.b = controller;
  }

  public static Component<UserAgentPublisher> b() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(f_2.class))
        .factory(b_2.a())
        .build();
  }

  @Override
  public String getUserAgent() {
    // With no extra parts, no trailing space is added.
    if (b.a().isEmpty()) {
      return this.a;
    }

    return this.a + ' ' + a(b.a());
  }

  // Joins the parts as "first/second" entries separated by spaces
  private static String a(Set<f_2> set) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<f_2> iterator = set.iterator(); iterator.hasNext(); ) {
      f_2 userAgentPart = iterator.next();
      sb.append(userAgentPart.a());
      sb.append('/');
      sb.append(userAgentPart.b());
      // Example: parts (a, 1) and (b, 2) give "a/1 b/2".
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
