package ca.bridarex.aumi.sdk.base;

/**
 * Equality that is safe for nulls: two nulls are equal, a null and an object are not.
 */
public final class EqualsUtil {

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
