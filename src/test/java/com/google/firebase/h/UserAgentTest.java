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
    d_2.b().a("b", "2");
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        Component.intoSet(new f_2("a", "1"), f_2.class), c_2.b());
    assertEquals("a/1 b/2", runtime.get(UserAgentPublisher.class).getUserAgent());
  }
}
