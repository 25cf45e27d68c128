// Stand-in for the host platform's custom print data source: one whose rows the plug-ins give.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {
    public CustomDataSource(String dsName, String pageId) {
        super(dsName, pageId);
    }
}
