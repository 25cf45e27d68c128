// Stand-in for the host platform's report tree control (the account tree beside a report list): its
// focused and selected nodes and its model. The report's tree query is not part of the stand-in, so
// the tree holds no nodes and none is selected.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.TreeModel;
import kd.bos.form.control.Control;

public class ReportTree extends Control {
    private final TreeState treeState = new TreeState();
    private final TreeReportModel reportModel = new TreeReportModel();

    public TreeState getTreeState() {
        return treeState;
    }

    public TreeReportModel getReportModel() {
        return reportModel;
    }

    /** The tree's focused and selected node ids. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> selectedNodeId = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }

    /** The tree's model: its nodes. */
    public static class TreeReportModel {
        private final TreeModel treeModel = new TreeModel();

        public TreeModel getTreeModel() {
            return treeModel;
        }
    }
}
