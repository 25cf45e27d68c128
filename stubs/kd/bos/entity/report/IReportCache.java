// Stand-in for the host platform's report cache: a report page's (or export task's) query and rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportCache {
    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);

    /** The rows a page's (or task's) query gave to one report list; null before its query. */
    DynamicObjectCollection getReportTaskResult(String pageId, String listKey);

    void setReportTaskResult(String pageId, String listKey, DynamicObjectCollection rows);

    TreeModel getReportTreeModel(String pageId);
}
