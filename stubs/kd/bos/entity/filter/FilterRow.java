// Stand-in for the host platform's filter row: the field, the compare type, the values and its result.
package kd.bos.entity.filter;

import java.util.List;

public class FilterRow {
    private final FilterField filterField;
    private final CompareType compareType;
    private final List<String> value;
    private final FilterResult filterResult;

    public FilterRow(FilterField filterField, CompareType compareType, List<String> value, FilterResult filterResult) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value;
        this.filterResult = filterResult;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
