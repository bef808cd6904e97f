package com.google.firebase.encoders.h;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.e_2;
import com.google.firebase.encoders.f_2;

import java.io.IOException;

/**
 * An encoder for values of type {@link String}.
 *
 * @see e_2
 */
final class a_2 implements e_2 {

  private static final a_2 a = new a_2();

  private a_2() {}

  public static e_2 a() {
    return a;
  }

  /**
   * Casts both arguments, so a non-String value or a writer that is not f_2 throws
   * ClassCastException.
   */
  @Override
  public void a(Object obj, Object valueWriter) throws EncodingException, IOException {
    ((f_2) valueWriter).a((String) obj);
  }
}
