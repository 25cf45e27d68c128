// Stand-in for the host platform's report tree control (the account tree beside a report list): a
// tree view with its focused and selected nodes (the runner's "node" command clicks one) and its
// model. The report's tree query is not part of the stand-in, so the tree holds no nodes.
package kd.bos.report;

import kd.bos.entity.report.TreeModel;
import kd.bos.form.control.TreeView;

public class ReportTree extends TreeView {
    private final TreeReportModel reportModel = new TreeReportModel();

    public TreeReportModel getReportModel() {
        return reportModel;
    }

    /** The tree's model: its nodes. */
    public static class TreeReportModel {
        private final TreeModel treeModel = new TreeModel();

        public TreeModel getTreeModel() {
            return treeModel;
        }
    }
}
