package com.syridex.hikayate;

/**
 * Null-safe object comparison.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * @return true when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
