// Stand-in for the host platform's report list model: the rows the last query of its page (or export
// task) gave, read from the report cache, and the list's columns.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;

public class ReportListModel extends AbstractReportModel implements IReportListModel {
    private final ReportList list;
    private List<AbstractReportColumn> columns = new ArrayList<>();

    public ReportListModel(ReportList list) {
        super(list.getView().getPageId());
        this.list = list;
    }

    /** The view of the report the list is on. */
    public IFormView getView() {
        return list.getView();
    }

    /** The rows of the model's page; none before its first query. */
    public DynamicObjectCollection rows() {
        DynamicObjectCollection rows = getReportCache().getReportTaskResult(getPageId(), list.getKey());
        return rows == null ? new DynamicObjectCollection(null) : rows;
    }

    public void setReportTaskResult(DynamicObjectCollection rows) {
        getReportCache().setReportTaskResult(getPageId(), list.getKey(), rows);
    }

    @Override
    public int getRowCount() {
        return rows().size();
    }

    /** The row at an index; null out of range (-1: no row focused). */
    @Override
    public DynamicObject getRowData(int row) {
        return row < 0 || row >= rows().size() ? null : rows().get(row);
    }

    @Override
    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection rows = rows();
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType());
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size())));
        return page;
    }

    @Override
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }
}
