package kd.fi.gl.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * 树节点: one node of a tree of base data (an account and its parent), with the values of its
 * properties.
 */
public class TreeNode {

    private final Object id;
    private final Object masterId;
    private final Map<String, Object> propValues = new HashMap<>();
    private TreeNode parent;

    public TreeNode(Object id, Object masterId) {
        this.id = id;
        this.masterId = masterId;
    }

    public Object getId() {
        return id;
    }

    public Object getMasterId() {
        return masterId;
    }

    public Object getPropValue(String prop) {
        return propValues.get(prop);
    }

    public void setPropValue(String prop, Object value) {
        propValues.put(prop, value);
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }
}
