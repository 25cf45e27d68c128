// Stand-in for the host platform's selected list row: its pk and row index, and what the list row shows
// of the object (bill number, name, bill status, main org "org", the entry row "entries.id"), read from
// the row when it is given.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private int rowKey;
    private Object entryPrimaryKeyValue;
    private String billNo;
    private String name;
    private String billStatus;
    private long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(DynamicObject row, int rowKey) {
        this(row.getPkValue());
        this.rowKey = rowKey;
        this.billNo = row.containsProperty("billno") ? row.getString("billno") : null;
        this.name = row.containsProperty("name") ? row.getString("name") : null;
        this.billStatus = row.containsProperty("billstatus") ? row.getString("billstatus") : null;
        Long org = row.containsProperty("org") ? Values.id(row.get("org")) : null;
        this.mainOrgId = org == null ? 0L : org;
        this.entryPrimaryKeyValue = row.containsProperty("entries.id") ? Values.id(row.get("entries.id")) : null;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getName() {
        return name;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }
}
