// Stand-in host: how values are converted, compared and shown, by the metadata's field kinds.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each method is static and works on the kind strings of the metadata, and baseKind folds "amount"
 * into "decimal" and "billstatus" into "combo" before defaultOf and convert pick a case. A
 * DynamicObject passed to id, key or compare first gives way to its pk; id turns it into a Long,
 * and key falls back to the pk's text when the value is not a number. compare treats null as equal
 * only to null and returns null for pairs it cannot order. Otherwise it tries a boolean form, then
 * a date form, then a number form when either side is a Number, and else the text order; eq builds
 * on it.
 */
public final class Values {
    public static final Set<String> SIMPLE_KINDS = new HashSet<>(Arrays.asList(
            "text", "integer", "long", "decimal", "amount", "date", "boolean", "combo", "billstatus", "flex"));

    private Values() {
    }

    public static String kindOf(Class<?> type) {
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        if (type == Long.class || type == long.class) {
            return "long";
        }
        if (type == Integer.class || type == int.class) {
            return "integer";
        }
        if (type == BigDecimal.class) {
            return "decimal";
        }
        return Date.class.isAssignableFrom(type) ? "date" : "text";
    }

    /** The kind whose values a kind takes: an amount is a decimal, a bill status a combo. */
    public static String baseKind(String kind) {
        return "amount".equals(kind) ? "decimal" : "billstatus".equals(kind) ? "combo" : kind;
    }

    public static Object defaultOf(String kind) {
        switch (baseKind(kind)) {
            case "text":
            case "combo":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
            case "flex":
                return 0L;
            default:
                return null;
        }
    }

    /** An id as a Long when it is a number, else as given; a DynamicObject gives its pk. */
    public static Long id(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /** A stored object's key: its id as a Long when it is a number, else its text (an entity object's id is its number). */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        try {
            return id(v);
        } catch (NumberFormatException e) {
            return v.toString();
        }
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** Converts a value (often text the user typed) to the field kind. */
    public static Object convert(Object v, String kind) {
        if (v == null) {
            return null;
        }
        switch (baseKind(kind)) {
            case "text":
            case "combo":
                return v instanceof String ? v : text(v);
            case "boolean":
                return bool(v);
            case "integer":
                return "".equals(v) ? null : (int) (long) id(v);
            case "long":
                return key(v);
            case "decimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                return "".equals(v) ? null : new BigDecimal(v.toString().trim());
            case "date":
                if (v instanceof Date) {
                    return v;
                }
                return "".equals(v) ? null : date(v.toString());
            default:
                return v;
        }
    }

    public static Date date(String s) {
        String f = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(f).parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** The text a user sees for a value. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.containsProperty("name") ? o.get("name") : o.get("number");
            return name == null ? String.valueOf(o.getPkValue()) : name + " (" + o.getPkValue() + ")";
        }
        return v.toString();
    }

    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /** Compares as SQL would, across number, text, boolean and date forms; null when not comparable. */
    public static Integer compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = (Date) convert(a, "date");
            Date y = (Date) convert(b, "date");
            return x == null || y == null ? null : x.compareTo(y);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The items of an "in" value: a collection, an array or one value. */
    public static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            Object[] out = new Object[java.lang.reflect.Array.getLength(v)];
            for (int i = 0; i < out.length; i++) {
                out[i] = java.lang.reflect.Array.get(v, i);
            }
            return Arrays.asList(out);
        }
        return Arrays.asList(v);
    }
}
