/*
 * Single shared encoder that writes a Boolean through the value context. A value that is not a
 * Boolean, or a writer that is not a ValueEncoderContext, throws ClassCastException; a null value
 * throws NullPointerException on unboxing.
 */
package com.google.firebase.encoders.h;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

/**
 * An encoder for values of type {@link Boolean}.
 *
 * @see ValueEncoder
 */
final class b_2 implements ValueEncoder {

  private static final b_2 INSTANCE = new b_2();

  private b_2() {}

  public static ValueEncoder getInstance() {
    return INSTANCE;
  }

  @Override
  public void encode(Object obj, Object valueWriter) throws EncodingException, IOException {
    ((ValueEncoderContext) valueWriter).add(((Boolean) obj).booleanValue());
  }
}
