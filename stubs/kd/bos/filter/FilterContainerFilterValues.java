// Stand-in for the host platform's filter panel values: the common filter ("customfilter"), one row a
// column: {FieldName: [field], Value: [values], Compare: [compare type] when one was chosen}; a column
// over a reference's name gives the ids it holds under "X.id".
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private final List<Map<String, List<Object>>> rows = new ArrayList<>();

    public FilterContainerFilterValues(List<FilterColumn> columns) {
        for (FilterColumn column : columns) {
            Map<String, List<Object>> row = new LinkedHashMap<>();
            row.put("FieldName", Collections.singletonList(column.getFilterFieldName()));
            row.put("Value", new ArrayList<>(column.getDefaultValues()));
            if (column.getCompareType() != null) {
                row.put("Compare", Collections.singletonList(column.getCompareType()));
            }
            rows.add(row);
        }
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return new FilterKeyValueCollections("customfilter", rows);
    }
}
