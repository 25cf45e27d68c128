// Stand-in for the host platform's result of a filter row: its QFilter (null for a compare type that a
// parser plug-in turns into a filter).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterResult {
    private final QFilter qFilter;

    public FilterResult(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
