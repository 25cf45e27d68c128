// Stand-in for the host platform's report column group: a caption over child columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    public void setChildren(List<AbstractReportColumn> children) {
        this.children = children;
    }
}
