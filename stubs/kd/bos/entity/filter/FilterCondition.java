// Stand-in for the host platform's condition of a filter grid: its rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private final List<FilterRow> filterRows = new ArrayList<>();

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
