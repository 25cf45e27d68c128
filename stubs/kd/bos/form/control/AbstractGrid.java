// Stand-in for the host platform's grid control base: the focused and selected rows, kept on the
// control (which the view keeps). Its state as the client reports it also holds "selDatas", the
// selected rows' data (a subclass gives it; none here).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractGrid extends Control {
    private int focusRow = -1;
    private String focusField;
    private int[] selectRows = new int[0];

    /** Selects one row and puts the focus on it. */
    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        this.focusRow = focusRow;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** A cell click puts the focus on its field and row. */
    public void setFocus(String field, int row) {
        this.focusField = field;
        this.focusRow = row;
    }

    public GridState getEntryState() {
        GridState state = new GridState(focusRow, focusField, getSelectRows());
        state.put("selDatas", selectedData());
        return state;
    }

    /** The selected rows' data, one list a row. */
    protected List<List<Object>> selectedData() {
        return new ArrayList<>();
    }

    /** The grid's state as the client reports it. */
    public static class GridState extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;
        private final int focusRow;
        private final String focusField;
        private final int[] selectedRows;

        public GridState(int focusRow, String focusField, int[] selectedRows) {
            this.focusRow = focusRow;
            this.focusField = focusField;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
