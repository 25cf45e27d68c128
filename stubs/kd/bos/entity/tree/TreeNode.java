// Stand-in for the host platform's tree node: its id, its parent's id ("0" for a root) and its text.
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
