// Stand-in for the sibling finance app's text helpers.
package kd.bos.ext.fi.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
