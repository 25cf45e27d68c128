/*
 * Wraps the filter panel's raw value map and builds a fresh list of row wrappers on each call; the
 * wrappers share the raw row maps, so changes made through them reach the panel values.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 过滤面板的值: the rows of the common filter ("customfilter") and of the filter scheme
 * ("schemefilter") of a list's filter panel.
 */
public class FilterContainerValues {

    /**
     * Maps panel key to its rows, each row mapping a name to a list of values; the whole map may
     * be null.
     */
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public List<FilterValues> getCustomFilterValuesList() {
        return rows("customfilter");
    }

    public List<FilterValues> getSchemeFilterValuesList() {
        return rows("schemefilter");
    }

    private List<FilterValues> rows(String key) {
        List<Map<String, List<Object>>> rows = filterValues == null ? null : filterValues.get(key);
        // A null map or a missing key gives an empty immutable list, so callers can iterate over
        // it but not add to it.
        if (rows == null) {
            return Collections.emptyList();
        }
        List<FilterValues> values = new ArrayList<>(rows.size());
        for (Map<String, List<Object>> row : rows) {
            values.add(new FilterValues(row));
        }
        return values;
    }
}
