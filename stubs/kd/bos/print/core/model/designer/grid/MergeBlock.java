// Stand-in for the host platform's print grid merge: the cells from top to bottom and left to right.
package kd.bos.print.core.model.designer.grid;

public class MergeBlock {
    private final int top;
    private final int bottom;
    private final int left;
    private final int right;

    private MergeBlock(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public static MergeBlock create(int top, int bottom, int left, int right) {
        return new MergeBlock(top, bottom, left, right);
    }

    @Override
    public String toString() {
        return top + "-" + bottom + "/" + left + "-" + right;
    }
}
