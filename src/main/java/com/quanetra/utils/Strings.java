/*
 * Null-tolerant emptiness checks; a whitespace-only string counts as not empty.
 */
package com.quanetra.utils;

public class Strings {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }
}
