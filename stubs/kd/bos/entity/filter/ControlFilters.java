// Stand-in for the host platform's filter panel values of a list: one ControlFilter a field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    /** The compare type of a value put without one: equals. */
    public static final String EQUALS = "110";
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public void put(String fieldName, List<?> values) {
        put(fieldName, values, EQUALS);
    }

    public void put(String fieldName, List<?> values, String compareType) {
        filters.put(fieldName, new ControlFilter(new ArrayList<>(values), compareType));
    }

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** A field's values, or null when the panel has none for it. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? null : f.getValue();
    }
}
