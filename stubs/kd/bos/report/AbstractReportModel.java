// Stand-in for the host platform's report model base: the page (or export task) whose query it shows,
// kept in the report cache.
package kd.bos.report;

import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportModel {
    private String pageId;

    protected AbstractReportModel(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    public ReportQueryParam getReportQueryParam() {
        return getReportCache().getReportQueryParam(pageId);
    }

    /** Ends a task's query; the stand-in's queries hold nothing open. */
    public void close() {
    }
}
