// Stand-in for the host platform's tree entry grid: an entry grid whose rows fold under their parents.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;
    private final Set<Integer> collapsedRows = new LinkedHashSet<>();

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public void collapse(int[] rows) {
        for (int row : rows) {
            collapsedRows.add(row);
        }
    }
}
