// Stand-in for the sibling finance app's custom flex filter result: the filter, and whether it
// replaces the system's own filters.
package kd.bos.ext.fi.gl.flexplugin;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private QFilter filter;
    private boolean ignoreSysFilter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public boolean isIgnoreSysFilter() {
        return ignoreSysFilter;
    }

    public void setIgnoreSysFilter(boolean ignoreSysFilter) {
        this.ignoreSysFilter = ignoreSysFilter;
    }
}
