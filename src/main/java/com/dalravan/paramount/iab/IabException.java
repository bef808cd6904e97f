/*
 * Checked exception that declares nothing beyond what Exception already provides.
 */
package com.dalravan.paramount.iab;

public class IabException extends Exception {
}
