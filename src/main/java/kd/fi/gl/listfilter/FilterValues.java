package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 过滤值: one row of a list's filter panel, a field with the values chosen for it. The values are
 * the row's own list, so a change to them changes the search.
 */
public class FilterValues {

    private final Map<String, List<Object>> row;

    public FilterValues(Map<String, List<Object>> row) {
        this.row = row;
    }

    public String getFieldName() {
        List<Object> names = row.get("FieldName");
        return names == null || names.isEmpty() ? "" : String.valueOf(names.get(0));
    }

    public List<Object> getValues() {
        return row.computeIfAbsent("Value", k -> new ArrayList<>());
    }

    /** Whether the row sets no limit: no value, or only blank ones. */
    public boolean unlimitedValue() {
        for (Object value : getValues()) {
            if (value != null && !value.toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isValueSingle() {
        return getValues().size() == 1;
    }
}
