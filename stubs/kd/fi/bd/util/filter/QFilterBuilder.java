// Stand-in for the sibling finance app's filter list builder: filters gathered one by one.
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder() {
    }

    public QFilterBuilder(QFilter[] filters) {
        if (filters != null) {
            this.filters.addAll(Arrays.asList(filters));
        }
    }

    public QFilterBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray(QFilter[] array) {
        return filters.toArray(array);
    }
}
