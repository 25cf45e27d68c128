// Stand-in for the host platform's filter values of one filter key ("customfilter" for the common
// filter): one map a field, {FieldName: [field], Value: [values]}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private final String filterKey;
    private final List<Map<String, List<Object>>> values;

    public FilterKeyValueCollections(String filterKey, List<Map<String, List<Object>>> values) {
        this.filterKey = filterKey;
        this.values = values;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(values);
    }
}
