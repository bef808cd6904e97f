package com.google.firebase.encoders.h;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.EncoderConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class c_2 implements EncoderConfig<c_2> {

  private static final ValueEncoder<String> STRING_ENCODER = a_2.getInstance();
  private static final ValueEncoder<Boolean> BOOLEAN_ENCODER = b_2.getInstance();
  private static final TimestampEncoder TIMESTAMP_ENCODER = new TimestampEncoder();

  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;

  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;

  /**
   * Registers the String, Boolean and Date encoders up front, so registering any of these types
   * again throws.
   */
  public c_2() {
    this.objectEncoders = new HashMap<>();
    this.valueEncoders = new HashMap<>();

    registerEncoder(String.class, STRING_ENCODER);
    registerEncoder(Boolean.class, BOOLEAN_ENCODER);
    registerEncoder(Date.class, TIMESTAMP_ENCODER);
  }

  /**
   * Register a {@link ObjectEncoder} for a given type.
   *
   * @param clazz specifies the type that will be encoded by `encoder`.
   * @param encoder will be called to encoded all instances of `clazz`.
   * @throws IllegalArgumentException is thrown if an encoder was already registered for the given
   *     class.
   */
  @Override
  public <T> c_2 registerEncoder(
      Class<T> clazz, ObjectEncoder<? super T> encoder) {
    // Registration is once per class, but the two maps are checked separately, so a class may
    // appear in both.
    if (objectEncoders.containsKey(clazz)) {
      throw new IllegalArgumentException("Encoder already registered for " + clazz.getName());
    }
    objectEncoders.put(clazz, encoder);
    return this;
  }

  /**
   * Register a {@link ValueEncoder} for a given type.
   *
   * @param clazz specifies the type that will be encoded by `encoder`.
   * @param encoder will be called to encoded all instances of `clazz`.
   * @throws IllegalArgumentException is thrown if an encoder was already registered for the given
   *     class.
   */
  @Override
  public <T> c_2 registerEncoder(
      Class<T> clazz, ValueEncoder<? super T> encoder) {
    if (valueEncoders.containsKey(clazz)) {
      throw new IllegalArgumentException("Encoder already registered for " + clazz.getName());
    }
    valueEncoders.put(clazz, encoder);
    return this;
  }

  public DataEncoder build() {
    return new DataEncoder() {

      @Override
      public void encode(Object obj, Writer writer) throws IOException, EncodingException {
        // Each encode gets its own context over both registries, so calls do not share writer
        // state.
        JsonValueObjectEncoderContext jsonObjectWriter =
            new JsonValueObjectEncoderContext(writer, objectEncoders, valueEncoders);
        jsonObjectWriter.add(obj);
        jsonObjectWriter.flush();
      }

      @Override
      public String encode(Object obj) throws EncodingException {
        StringWriter stringWriter = new StringWriter();
        // StringWriter itself does not throw IOException; if one is raised anyway, the text
        // written so far is returned.
        try {
          encode(obj, stringWriter);
        } catch (IOException ignored) {
          // do nothing
        }
        return stringWriter.toString();
      }
    };
  }

  private static final class TimestampEncoder implements ValueEncoder<Date> {

    // UTC timestamp; the extra S are added to ensure the number of milliseconds is always included.
    private static final DateFormat TIMESTAMP_FORMAT;

    static {
      // Example: a Date 1500 ms after the epoch formats as 1970-01-01T00:00:01.500Z.
      TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      // Without the UTC zone the output would use the device zone while still ending in a literal
      // Z.
      TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date obj, ValueEncoderContext valueWriter)
        throws EncodingException, IOException {
      valueWriter.add(TIMESTAMP_FORMAT.format(obj));
    }
  }
}
