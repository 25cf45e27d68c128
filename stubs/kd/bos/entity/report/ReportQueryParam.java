// Stand-in for the host platform's report query parameter: its filter.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();

    public ReportQueryParam() {
    }

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
