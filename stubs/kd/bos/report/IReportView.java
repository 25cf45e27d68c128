// Stand-in for the host platform's report form view: the form view with the report's query.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    /** The query of the last search (or the one the report was opened with). */
    ReportQueryParam getQueryParam();

    /** Searches again with the filter fields' values. */
    void refresh();
}
