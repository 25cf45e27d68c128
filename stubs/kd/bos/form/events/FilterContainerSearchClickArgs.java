// Stand-in for the host platform's filter panel search arguments: the search event, its values, the
// common filter (the "customfilter" rows by field; null when there are none) and a field's QFilter.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> rows = getFilterValues().get("customfilter");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<String, List<Object>> common = new LinkedHashMap<>();
        for (Map<String, List<Object>> row : rows) {
            common.put(String.valueOf(row.get("FieldName").get(0)), row.get("Value"));
        }
        return common;
    }

    /** The filter a row of the panel sets on a field ("=" unless the row names its compare), or null. */
    public QFilter getQFilter(String fieldName) {
        for (List<Map<String, List<Object>>> rows : getFilterValues().values()) {
            for (Map<String, List<Object>> row : rows) {
                if (fieldName.equals(row.get("FieldName").get(0))) {
                    List<Object> values = row.get("Value");
                    List<Object> compare = row.get("Compare");
                    String cp = compare == null || compare.isEmpty() ? "=" : String.valueOf(compare.get(0));
                    return values.size() == 1 ? new QFilter(fieldName, cp, values.get(0)) : new QFilter(fieldName, "in", values);
                }
            }
        }
        return null;
    }
}
