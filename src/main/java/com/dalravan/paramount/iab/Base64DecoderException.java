/*
 * Checked exception type that adds no fields or constructors to Exception.
 */
package com.dalravan.paramount.iab;

public class Base64DecoderException extends Exception {
}
