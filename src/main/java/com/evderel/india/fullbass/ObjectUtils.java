/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
 */
package com.evderel.india.fullbass;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
