// Stand-in for the host platform's filter grid: the entity it filters, the fields it offers and
// the condition the user set (none in the stand-in: an empty condition).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private final List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState state = new FilterGridState(new FilterCondition());

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        filterFieldKeys.clear();
        filterFieldKeys.addAll(keys);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** The grid's state as the client reports it. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
