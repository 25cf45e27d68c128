// Stand-in for the host platform's query filter: property, compare operator and value. The store
// evaluates it for real against each object (test).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether an object passes: values gives the object's values under a property path. */
    public boolean test(Function<String, List<Object>> values) {
        List<Object> found = values.apply(property);
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        switch (cp) {
            case "is null":
                return found.stream().anyMatch(v -> v == null || "".equals(v));
            case "is not null":
                return found.stream().anyMatch(v -> v != null && !"".equals(v));
            case "not in":
                return found.stream().noneMatch(v -> Values.items(value).stream().anyMatch(i -> Values.eq(v, i)));
            case "<>":
            case "!=":
                return found.stream().noneMatch(v -> Values.eq(v, value));
            default:
                return found.stream().anyMatch(this::matches);
        }
    }

    private boolean matches(Object v) {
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
        if ("in".equals(cp) || "not in".equals(cp)) {
            return own + " (" + Values.items(value).stream().map(Values::text).collect(Collectors.joining(", ")) + ")";
        }
        return cp.startsWith("is ") ? own : own + " " + Values.text(value);
    }
}
