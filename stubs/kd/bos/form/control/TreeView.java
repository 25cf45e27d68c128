// Stand-in for the host platform's tree view: the focused and selected nodes, kept on the control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks a node: it becomes the focused and the only selected node (null: none). */
    public void clickNode(String nodeId) {
        treeState.focusNodeId = nodeId;
        treeState.selectedNodeId.clear();
        if (nodeId != null) {
            treeState.selectedNodeId.add(nodeId);
        }
    }

    /** The tree's state as the client reports it. */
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
}
