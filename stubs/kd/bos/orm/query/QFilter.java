// Stand-in for the host platform's query filter: property, compare operator and value, and the
// filters joined to it by and/or (its nests, in order; and/or change this filter and return it).
// The store evaluates it for real against each object (test): the nests fold from the left.
// QFilter.of reads "a op b [and|or c op d ...]" where an operand is a property, a number, a quoted
// text or "?" (the next parameter).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import standin.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern TERM = Pattern.compile(
            "\\s*('[^']*'|[\\w.?-]+)\\s*(>=|<=|!=|<>|=|>|<|(?i:not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null))\\s*('[^']*'|[\\w.?-]+)?\\s*((?i:and|or)\\s|$)");
    private final String property;
    private final String cp;
    private Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** isExpressValue: the value names another property of the same object, compared with it. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        this.expressValue = isExpressValue;
    }

    /** A filter from an expression such as "a >= ? and b <= ?" or "x = y"; "?" takes the parameters in order. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = TERM.matcher(expression.trim());
        QFilter first = null;
        String join = null;
        int param = 0;
        int at = 0;
        while (at < expression.trim().length() && m.find(at) && m.start() == at) {
            String right = m.group(3);
            boolean express = right != null && !"?".equals(right) && !NUMBER.matcher(right).matches() && !right.startsWith("'");
            Object value = right == null ? null : "?".equals(right) ? params[param++] : literal(right);
            QFilter f = new QFilter(m.group(1), m.group(2), value, express);
            if (first == null) {
                first = f;
            } else if ("or".equals(join)) {
                first.or(f);
            } else {
                first.and(f);
            }
            join = m.group(4).trim().toLowerCase();
            at = m.end();
        }
        if (first == null || at < expression.trim().length()) {
            throw new IllegalArgumentException("filter expression not understood: " + expression);
        }
        return first;
    }

    private static Object literal(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return NUMBER.matcher(text).matches() ? new java.math.BigDecimal(text) : text;
    }

    /** A filter serialized as SerializationUtils.serializeToBase64 writes it. */
    public static QFilter fromSerializedString(String text) {
        return (QFilter) SerializationUtils.deSerializeFromBase64(text);
    }

    /** This filter as text that fromSerializedString reads back. */
    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The filters joined to this one; with recursive, their own nests follow each of them. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> found = new ArrayList<>();
        for (QFilterNest n : nests) {
            found.add(n);
            if (recursive) {
                found.addAll(n.getFilter().getNests(true));
            }
        }
        return found;
    }

    /** The parts that must all hold: this filter's own condition and each "and" nest; the whole when an "or" joins them. */
    public QFilter[] recombine() {
        if (nests.stream().anyMatch(n -> !n.isAnd())) {
            return toArray();
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value, expressValue));
        for (QFilterNest n : nests) {
            Collections.addAll(parts, n.getFilter().recombine());
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether an object passes: values gives the object's values under a property path. */
    public boolean test(Function<String, List<Object>> values) {
        boolean passes = testOwn(values);
        for (QFilterNest n : nests) {
            passes = n.isAnd() ? passes && n.getFilter().test(values) : passes || n.getFilter().test(values);
        }
        return passes;
    }

    private boolean testOwn(Function<String, List<Object>> values) {
        List<Object> found = NUMBER.matcher(property).matches() || property.startsWith("'")
                ? Collections.singletonList(literal(property)) : values.apply(property);
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        Object compared = value;
        if (expressValue) {
            List<Object> other = values.apply(String.valueOf(value));
            compared = other.isEmpty() ? null : other.get(0);
        }
        Object v2 = compared;
        switch (cp) {
            case "is null":
                return found.stream().anyMatch(v -> v == null || "".equals(v));
            case "is not null":
                return found.stream().anyMatch(v -> v != null && !"".equals(v));
            case "not in":
                return found.stream().noneMatch(v -> Values.items(v2).stream().anyMatch(i -> Values.eq(v, i)));
            case "not like":
                return found.stream().noneMatch(v -> matches(v, "like", v2));
            case "<>":
            case "!=":
                return found.stream().noneMatch(v -> Values.eq(v, v2));
            default:
                return found.stream().anyMatch(v -> matches(v, cp, v2));
        }
    }

    private static boolean matches(Object v, String cp, Object value) {
        if ("in".equals(cp)) {
            return Values.items(value).stream().anyMatch(i -> Values.eq(v, i));
        }
        if ("like".equals(cp) || "ftlike".equals(cp)) {
            String p = String.valueOf(value);
            if ("ftlike".equals(cp)) {
                p = "%" + p + "%";
            }
            String regex = Pattern.quote(p).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return v != null && Values.text(v).matches(regex);
        }
        Integer c = Values.compare(v, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return c == 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    @Override
    public String toString() {
        String own = property + " " + cp;
        if (expressValue) {
            own = own + " " + value;
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            own = own + " (" + Values.items(value).stream().map(Values::text).collect(Collectors.joining(", ")) + ")";
        } else if (!cp.startsWith("is ")) {
            own = own + " " + Values.text(value);
        }
        StringBuilder s = new StringBuilder(own);
        for (QFilterNest n : nests) {
            String nested = n.getFilter().toString();
            s.append(' ').append(n.getOp()).append(' ').append(n.getFilter().nests.isEmpty() ? nested : "(" + nested + ")");
        }
        return s.toString();
    }

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
