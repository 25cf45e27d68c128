// Stand-in for the host platform's filter panel search click: the filter values the user chose,
// by kind ("customfilter", "schemefilter", "fastfilter"), each a list of rows {FieldName, Value, Compare}.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
