package com.google.firebase.encoders.h;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

/**
 * An encoder for values of type {@link String}.
 *
 * @see ValueEncoder
 */
final class a_2 implements ValueEncoder {

  private static final a_2 INSTANCE = new a_2();

  private a_2() {}

  public static ValueEncoder getInstance() {
    return INSTANCE;
  }

  /**
   * Casts both arguments, so a non-String value or a writer that is not a ValueEncoderContext
   * throws ClassCastException.
   */
  @Override
  public void encode(Object obj, Object valueWriter) throws EncodingException, IOException {
    ((ValueEncoderContext) valueWriter).add((String) obj);
  }
}
