// Stand-in for the host platform's list control: the rows shown (the view's), the selection (pks here,
// indices in AbstractGrid), the focused row and the columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.events.BeforeCreateListColumnsArgs;
import kd.bos.list.events.ListRowFilterEvent;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Values;

public class BillList extends AbstractGrid {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Consumer<ListRowFilterEvent>> listRowFilterListeners = new ArrayList<>();
    private Object focusRowPkId;
    private List<IListColumn> columns;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** The row the user is on: the focused one (with what its list row shows); null when there is none. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        DynamicObjectCollection rows = focusRowPkId == null ? null : ((FormView) getView()).rows();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (Values.eq(rows.get(i).getPkValue(), focusRowPkId)) {
                return new ListSelectedRow(rows.get(i), i);
            }
        }
        return focusRowPkId == null ? null : new ListSelectedRow(focusRowPkId);
    }

    /** Every row the list shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        if (((FormView) getView()).rows() != null) {
            for (DynamicObject row : ((FormView) getView()).rows()) {
                all.add(new ListSelectedRow(row.getPkValue()));
            }
        }
        return all;
    }

    /** The selected rows' data, as the client sends it: each row's pk, and on an entry-row list its entry id. */
    @Override
    protected List<List<Object>> selectedData() {
        List<List<Object>> data = new ArrayList<>();
        for (int row : getSelectRows()) {
            List<Object> rowData = new ArrayList<>();
            DynamicObject shown = ((FormView) getView()).rows().get(row);
            rowData.add(shown.getPkValue());
            if (shown.containsProperty("entries.id")) {
                rowData.add(shown.get("entries.id"));
            }
            data.add(rowData);
        }
        return data;
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRowPkId = null;
        selectRows(new int[0], -1);
    }

    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }

    public void addListRowFilterListeners(Consumer<ListRowFilterEvent> listener) {
        listRowFilterListeners.add(listener);
    }

    /** The list's columns: one a field of the entity, a decimal field's with its summary. */
    public List<IListColumn> getShowListColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            for (IDataEntityProperty p : Host.get().store().typeOf(getBillFormId()).getProperties()) {
                boolean decimal = "decimal".equals(((DynamicProperty) p).kind());
                columns.add(decimal ? new DecimalListColumn(p.getName()) : new ListColumn(p.getName()));
            }
        }
        return columns;
    }

    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        return new BeforeCreateListColumnsArgs(getShowListColumns());
    }

    /** The orgs the list's org filter holds. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        List<Object> values = ((IListView) getView()).getControlFilters().getFilter("org.id");
        if (values != null) {
            values.forEach(v -> ids.add(Long.valueOf(v.toString())));
        }
        return ids;
    }
}
