/*
 * Expects the UserAgentPublisher to join the LibraryVersion component a/1 and the registrar's b/2
 * as "a/1 b/2"; Runnable::run makes the runtime's executor run its work on the calling thread.
 */
package com.google.firebase.h;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;
import java.util.Collections;
import org.junit.Test;

public class UserAgentTest {
  @Test
  public void userAgentJoinsComponentAndRegisteredVersions() {
    GlobalLibraryVersionRegistrar.getInstance().registerVersion("b", "2");
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        Component.intoSet(new LibraryVersion("a", "1"), LibraryVersion.class), c_2.component());
    assertEquals("a/1 b/2", runtime.get(UserAgentPublisher.class).getUserAgent());
  }
}
