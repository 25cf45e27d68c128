// Stand-in for the host platform's data entity copier: a deep copy of an object and its entry rows;
// references are shared, as they are other entities.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Copies an object's raw values, recursing into entry rows; onlyDbProperty skips properties whose
 * alias is blank, and clearPrimaryKeyValue drops the copy's id.
 */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (onlyDbProperty && type.getProperties().containsKey(e.getKey())
                    && type.getProperties().get(e.getKey()).getAlias().isEmpty()) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject r : rows) {
                    copied.add((DynamicObject) clone(r.getDataEntityType(), r));
                }
                v = copied;
            }
            copy.rawValues().put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.rawValues().remove("id");
        }
        return copy;
    }
}
