package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器: collects QFilters that all must hold, to hand on as an array or a list.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /** Adds the condition {@code property cp value}; returns this builder for chaining. */
    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    /** Adds a built filter; returns this builder for chaining. */
    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** The filters as a new list, which the caller may change. */
    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }
}
