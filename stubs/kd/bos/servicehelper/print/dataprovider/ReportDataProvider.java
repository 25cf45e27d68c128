// Stand-in for the host platform's data provider of a report's print: the report page, its entity,
// the template's custom fields, its print plug-ins and the report's query.
package kd.bos.servicehelper.print.dataprovider;

import java.util.Map;
import java.util.Set;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.report.ReportQueryParam;

public class ReportDataProvider implements IPrintDataProvider {
    private final String pageId;
    private final MainEntityType entityType;
    private final Map<String, Set<String>> customFields;
    private final PrintServicePluginProxy pluginProxy;
    private ReportQueryParam queryParam;

    public ReportDataProvider(String pageId, MainEntityType entityType, Map<String, Set<String>> customFields,
            PrintServicePluginProxy pluginProxy) {
        this.pageId = pageId;
        this.entityType = entityType;
        this.customFields = customFields;
        this.pluginProxy = pluginProxy;
    }

    public String getPageId() {
        return pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, Set<String>> getCustomFields() {
        return customFields;
    }

    public PrintServicePluginProxy getPluginProxy() {
        return pluginProxy;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
