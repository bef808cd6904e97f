/*
 * Builds a DataEncoder with an object encoder for Item and a value encoder for Tag. It checks that
 * fields keep their order, true stays unquoted, Date(1500) becomes a UTC ISO-8601 string with
 * milliseconds, and Tag becomes "t". Registering an encoder for Date must throw
 * IllegalArgumentException.
 */
package com.google.firebase.encoders.h;

import static org.junit.Assert.assertEquals;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoderContext;
import java.util.Date;
import org.junit.Test;

public class JsonDataEncoderTest {
  static class Item {}

  static class Tag {}

  @Test
  public void encodesObjectWithStringBooleanDateAndRegisteredValue() throws Exception {
    DataEncoder encoder = new c_2()
        .registerEncoder(Item.class, (Item item, ObjectEncoderContext ctx) ->
            ctx.add("name", "x").add("ok", true).add("at", new Date(1500)).add("tag", new Tag()))
        .registerEncoder(Tag.class, (Tag tag, ValueEncoderContext ctx) -> ctx.add("t"))
        .build();
    assertEquals("{\"name\":\"x\",\"ok\":true,\"at\":\"1970-01-01T00:00:01.500Z\",\"tag\":\"t\"}",
        encoder.encode(new Item()));
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesSecondEncoderForSameType() {
    new c_2().registerEncoder(Date.class, (Date d, ValueEncoderContext ctx) -> ctx.add(0L));
  }
}
