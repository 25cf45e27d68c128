// Stand-in for the host platform's report list control: its model (the rows of its page's last query),
// its selection (from AbstractGrid) and listeners. submitTask runs the report's query again for the
// model's page, which a plug-in may have set to an export task's id.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;

public class ReportList extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private ReportListModel model;
    private boolean asynQuery;

    public IReportListModel getReportModel() {
        if (model == null) {
            model = new ReportListModel(this);
        }
        return model;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> hyperClickListeners() {
        return hyperClickListeners;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public List<SelectRowsEventListener> selectRowsListeners() {
        return selectRowsListeners;
    }

    public boolean isAsynQuery() {
        return asynQuery;
    }

    /** The stand-in queries at once either way. */
    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    /** Whether the first row is selected after a query; the stand-in selects none. */
    public void setDefaultSelectRow(boolean defaultSelectRow) {
    }

    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    /** Runs the report's query with this parameter for the model's page; selectedObj goes to the column event. */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        ((ReportView) getView()).query(this, ((ReportListModel) getReportModel()).getPageId(), queryParam, selectedObj);
    }

    /** The page is released: its query ends. */
    public void close() {
        ((ReportListModel) getReportModel()).close();
    }

    /** The exported file's url: the stand-in writes no file. */
    public String exportExcel() {
        return null;
    }
}
