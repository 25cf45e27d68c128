// Stand-in for the host platform's arguments of a filter constant parser: the list's entity type, the
// field whose compare type is parsed, and the filter's rows.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterContantParserArgs {
    private final MainEntityType mainEntityType;
    private final String fieldName;
    private final List<FilterRow> filterRows;

    public FilterContantParserArgs(MainEntityType mainEntityType, String fieldName, List<FilterRow> filterRows) {
        this.mainEntityType = mainEntityType;
        this.fieldName = fieldName;
        this.filterRows = filterRows;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
