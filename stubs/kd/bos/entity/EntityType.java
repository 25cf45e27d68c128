// Stand-in for the host platform's entity type: a main entity's or an entry's type, and its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    /** A field of this type or of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return getFields().get(name);
    }

    /** The fields by name, the entries' fields included (entries themselves are not fields). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.kind())) {
                dp.itemType().getProperties().forEach(f -> fields.putIfAbsent(f.getName(), f));
            } else {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
