// Stand-in for the host platform's event after a report list makes its columns for a query: plug-ins
// may change them.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;
    private final transient Object selectedObj;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, ReportQueryParam queryParam, Object selectedObj) {
        super(source);
        this.columns = columns;
        this.queryParam = queryParam;
        this.selectedObj = selectedObj;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** What the query was submitted for (a tree's selected object), or null. */
    public Object getSelectedObj() {
        return selectedObj;
    }
}
