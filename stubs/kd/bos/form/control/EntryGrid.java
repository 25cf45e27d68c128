// Stand-in for the host platform's entry grid: its listeners (row, cell, hyperlink, data bind,
// package data) and, from AbstractGrid, its selected rows; the runner's row commands go through it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private Map<String, String> floatBottomData;

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<RowClickEventListener> rowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> cellClickListeners() {
        return cellClickListeners;
    }

    public List<HyperLinkClickListener> hyperClickListeners() {
        return hyperClickListeners;
    }

    public List<EntryGridBindDataListener> dataBindListeners() {
        return dataBindListeners;
    }

    /** The user clicks a row: it becomes the entry's current row and the selection; the row listeners are told. */
    public void entryRowClick(int row) {
        selectRows(row);
        getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The grid's values of one row: the row's fields, in the entry's order. */
    public List<Object> getRowBindValue(BindingContext context) {
        List<Object> values = new ArrayList<>();
        DynamicObject row = context.getDataEntity();
        for (IDataEntityProperty p : context.getEntityType().getProperties()) {
            values.add(row.get(p.getName()));
        }
        return values;
    }

    public void setColumnProperty(String field, String property, Object value) {
        columnProperties.computeIfAbsent(field, k -> new HashMap<>()).put(property, value);
    }

    public void setFloatButtomData(Map<String, String> data) {
        this.floatBottomData = data;
    }

    /** The texts a plug-in put in the grid's footer, by column; null when none. */
    public Map<String, String> floatBottomData() {
        return floatBottomData;
    }

    /** The stand-in's grids show every row on one page. */
    public boolean isSplitPage() {
        return false;
    }

    public boolean isNeedPaged() {
        return false;
    }

    /** Rows a page holds when a grid is paged. */
    public int getPageRow() {
        return 100;
    }
}
