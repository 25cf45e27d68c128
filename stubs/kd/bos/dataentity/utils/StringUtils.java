// Stand-in for the host platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class StringUtils {
    private StringUtils() {
    }

    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equalsIgnoreCase(b.toString());
    }

    /** The items' texts one after the other. */
    public static String join(Object[] items) {
        return join(items, "");
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null
                : Arrays.stream(items).map(i -> i == null ? "" : i.toString()).collect(Collectors.joining(separator));
    }

    public static String substringBeforeLast(String s, String separator) {
        if (isEmpty(s) || isEmpty(separator)) {
            return s;
        }
        int at = s.lastIndexOf(separator);
        return at < 0 ? s : s.substring(0, at);
    }
}
