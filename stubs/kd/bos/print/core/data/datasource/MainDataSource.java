// Stand-in for the host platform's main print data source: the printed objects, with the data
// sources of their entries as children.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class MainDataSource extends PrtDataSource {
    private final List<PrtDataSource> childrenDs = new ArrayList<>();

    public MainDataSource(String dsName, String pageId) {
        super(dsName, pageId);
    }

    public List<PrtDataSource> getChildrenDs() {
        return childrenDs;
    }
}
