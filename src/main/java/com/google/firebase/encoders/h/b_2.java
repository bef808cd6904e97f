package com.google.firebase.encoders.h;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.e_2;
import com.google.firebase.encoders.f_2;

import java.io.IOException;

/**
 * An encoder for values of type {@link Boolean}.
 *
 * @see e_2
 */
final class b_2 implements e_2 {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static e_2 a() {
    return a;
  }

  /**
   * Unboxes the value, so a null Boolean throws NullPointerException before anything is written.
   */
  @Override
  public void a(Object obj, Object valueWriter) throws EncodingException, IOException {
    ((f_2) valueWriter).a(((Boolean) obj).booleanValue());
  }
}
