/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
 */
package com.mivorio.dev603083.app835271;

public class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
