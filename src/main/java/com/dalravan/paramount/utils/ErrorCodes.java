/*
 * App-wide error constants: two numeric codes for failures shown to the user, and an enum whose
 * constant names must match the coupon endpoint's code strings exactly, since valueOf throws
 * IllegalArgumentException for any other string.
 */
package com.dalravan.paramount.utils;

/**
 * Codes shown to the user beside a failure message, and the error codes the coupon endpoint answers
 * in its "code" field.
 */
public final class ErrorCodes {
    /** The answer arrived but could not be read. */
    public static final int PARSE_ERROR = 1;
    /** No answer: the request failed on the network. */
    public static final int NETWORK_ERROR = 2;

    /** Values of "code" in a coupon answer whose "status" is "error"; matched by name (valueOf). */
    public enum ErrorCode {
        ER_ENDPOINT_NOT_FOUND,
        ER_COUPON_NOT_FOUND,
        ER_COUPON_NOT_VALID,
        ER_COUPON_MISSING
    }

    private ErrorCodes() {
    }
}
