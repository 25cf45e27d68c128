// Stand-in for the host platform's report list control: its model (the rows of its page's last query),
// its selection (from AbstractGrid) and listeners. submitTask runs the report's query again for the
// model's page, which a plug-in may have set to an export task's id. exportExcel writes the model's rows
// to a CSV file and gives its download address.
package kd.bos.report;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.export.ListExporter;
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

    /**
     * Exports the rows of the model's page: a CSV file (through the list exporter) of the columns not
     * hidden, in the temporary folder; gives its download address (the file's URL, as the temporary
     * file cache does).
     */
    public String exportExcel() {
        List<KeyValue> captions = new ArrayList<>();
        for (AbstractReportColumn c : getReportModel().getColumns()) {
            if (c instanceof ReportColumn && !c.isHide()) {
                String key = ((ReportColumn) c).getFieldKey();
                captions.add(new KeyValue(key, c.getCaption() == null ? key : c.getCaption().toString()));
            }
        }
        ListExporter exporter = new ListExporter(getKey(), captions);
        DynamicObjectCollection rows = getReportModel().getRowData(0, getReportModel().getRowCount());
        for (int i = 0; i < rows.size(); i++) {
            List<Object> cells = new ArrayList<>();
            for (KeyValue caption : captions) {
                cells.add(rows.get(i).get(caption.getKey()));
            }
            exporter.writeLine(cells, i);
        }
        return Paths.get(exporter.flush(null, getView().getFormShowParameter().getFormId() + "-" + UUID.randomUUID()))
                .toUri().toString();
    }
}
