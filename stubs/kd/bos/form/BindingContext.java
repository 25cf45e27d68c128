// Stand-in for the host platform's binding context: the object (an entry row) a grid binds, and its row.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BindingContext {
    private final DynamicObjectType entityType;
    private final DynamicObject dataEntity;
    private final int index;

    public BindingContext(DynamicObjectType entityType, DynamicObject dataEntity, int index) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getIndex() {
        return index;
    }
}
