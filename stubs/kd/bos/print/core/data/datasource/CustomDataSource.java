// Stand-in for the host platform's custom print data source: its name and the page printed.
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
    private final String dsName;
    private final String pageId;

    public CustomDataSource(String dsName, String pageId) {
        this.dsName = dsName;
        this.pageId = pageId;
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }
}
