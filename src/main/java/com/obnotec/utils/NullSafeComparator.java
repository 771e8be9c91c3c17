package com.obnotec.utils;

/**
 * Compares two values of which either may be null; a null value sorts before any other.
 */
public final class NullSafeComparator {
    private NullSafeComparator() {
    }

    public static <T extends Comparable<? super T>> int compareNullsFirst(T first, T second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }
}
