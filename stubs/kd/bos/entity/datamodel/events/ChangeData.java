// Stand-in for the host platform's one changed value: the object (head or entry row), row and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
