// Stand-in for the host platform's report cache manager: one cache, in memory, for the running host;
// a page's tree model is that of its account tree.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportTree;
import standin.Host;

public class ReportCacheManager {
    private static ReportCacheManager instance;

    private final Host host;
    private final IReportCache cache = new IReportCache() {
        private final Map<String, ReportQueryParam> queries = new HashMap<>();
        private final Map<String, DynamicObjectCollection> results = new HashMap<>();

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return queries.get(pageId);
        }

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            queries.put(pageId, queryParam);
        }

        @Override
        public DynamicObjectCollection getReportTaskResult(String pageId, String listKey) {
            return results.get(pageId + "/" + listKey);
        }

        @Override
        public void setReportTaskResult(String pageId, String listKey, DynamicObjectCollection rows) {
            results.put(pageId + "/" + listKey, rows);
        }

        @Override
        public TreeModel getReportTreeModel(String pageId) {
            FormView page = Host.get().page(pageId);
            return page != null && page.meta().controls.containsKey("reporttreeap")
                    ? page.<ReportTree>getControl("reporttreeap").getReportModel().getTreeModel() : null;
        }
    };

    private ReportCacheManager(Host host) {
        this.host = host;
    }

    /** The cache of the running host (a new host, as each test makes, starts with an empty one). */
    public static synchronized ReportCacheManager getInstance() {
        if (instance == null || instance.host != Host.get()) {
            instance = new ReportCacheManager(Host.get());
        }
        return instance;
    }

    public IReportCache getCache() {
        return cache;
    }
}
