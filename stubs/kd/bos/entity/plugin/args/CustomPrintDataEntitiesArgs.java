// Stand-in for the host platform's print service event: a data source of an old-engine print asks
// the plug-ins for its objects. It names the page, the data source, whether it is the main one,
// the filter a detail data source is loaded with, and the template's fields of the data source.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CustomPrintDataEntitiesArgs {
    private final String pageId;
    private final String dataSourceName;
    private final boolean mainDs;
    private final QFilter filter;
    private final List<String> queryFields;
    private List<DynamicObject> dataEntities = new ArrayList<>();

    public CustomPrintDataEntitiesArgs(String pageId, String dataSourceName, boolean mainDs, QFilter filter,
            List<String> queryFields) {
        this.pageId = pageId;
        this.dataSourceName = dataSourceName;
        this.mainDs = mainDs;
        this.filter = filter;
        this.queryFields = queryFields == null ? new ArrayList<>() : queryFields;
    }

    public String getPageId() {
        return pageId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public boolean isMainDs() {
        return mainDs;
    }

    public QFilter getFilter() {
        return filter;
    }

    public List<String> getQueryFields() {
        return queryFields;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
