// Stand-in for the host platform's report tree control (the account tree beside a report list): a
// tree view with its focused and selected nodes (the runner's "node" command clicks one) and its
// model. The report's tree query is not part of the stand-in: a search loads the tree with a node for
// each account of the report's rows (see ReportView) and focuses the first.
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class ReportTree extends TreeView {
    private final TreeReportModel reportModel = new TreeReportModel();
    private final Map<String, DynamicObject> objects = new LinkedHashMap<>();

    public TreeReportModel getReportModel() {
        return reportModel;
    }

    /** The tree holds a root node for each account ("number name"); the first is focused and selected. */
    public void load(List<DynamicObject> accounts) {
        objects.clear();
        reportModel.getTreeModel().getNodes().clear();
        for (DynamicObject account : accounts) {
            String id = String.valueOf(account.getPkValue());
            if (objects.putIfAbsent(id, account) == null) {
                reportModel.getTreeModel().getNodes().add(new TreeNode("0", id, account.getString("number") + " " + account.getString("name")));
            }
        }
        clickNode(objects.isEmpty() ? null : objects.keySet().iterator().next());
    }

    /** The focused node's account, which the report's query limits its rows to (null: none). */
    public DynamicObject focusedObject() {
        return objects.get(getTreeState().getFocusNodeId());
    }

    /** The tree's model: its nodes. */
    public static class TreeReportModel {
        private final TreeModel treeModel = new TreeModel();

        public TreeModel getTreeModel() {
            return treeModel;
        }
    }
}
