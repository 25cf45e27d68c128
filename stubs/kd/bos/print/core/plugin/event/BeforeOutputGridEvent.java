// Stand-in for the host platform's print event: a grid widget is about to be output. Plug-ins may
// insert columns (one cell for each of the grid's rows) and merge cells; the event keeps them.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private final int rowCount;
    private final int rightSpace;
    private final Map<Integer, List<PWGridCellBo>> insertedColumns = new TreeMap<>();
    private final List<MergeBlock> merges = new ArrayList<>();

    public BeforeOutputGridEvent(String widgetKey, int rowCount, int rightSpace) {
        super(widgetKey);
        this.rowCount = rowCount;
        this.rightSpace = rightSpace;
    }

    /** The width left free on the right of the grid. */
    public int getRightSpace() {
        return rightSpace;
    }

    /** Inserts a column at an index: its cells, top row first. */
    public List<PWGridCellBo> insertColumn(int colIndex, int width) {
        List<PWGridCellBo> cells = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            cells.add(new PWGridCellBo(width));
        }
        insertedColumns.put(colIndex, cells);
        return cells;
    }

    public void addMerge(MergeBlock block) {
        merges.add(block);
    }

    public Map<Integer, List<PWGridCellBo>> getInsertedColumns() {
        return insertedColumns;
    }

    public List<MergeBlock> getMerges() {
        return merges;
    }
}
