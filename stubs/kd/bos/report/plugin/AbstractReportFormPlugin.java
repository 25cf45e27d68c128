// Stand-in for the host platform's report form plug-in base: the report view and its query, and the
// search's empty event methods, which the stand-in's ReportView calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }

    /** The filter's entry values (a plug-in puts its entries' rows in with setOtherEntryFilter). */
    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    /** A saved filter scheme is loaded into the filter fields. */
    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    public void setExcelName(List<String> list) {
    }

    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }

    /** The filter panel's init, as the view calls it: the plug-in's own with the report's query. */
    public void filterContainerInit(FilterContainerInitArgs args) {
        filterContainerInit(args.getFilterContainerInitEvent(), getQueryParam());
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }
}
