/*
 * Keeps the property keys that all base data share. For the entity a subclass names, it loads the
 * objects that pass the filters with only the requested keys' fields and wraps each object as a
 * DynamicEntity.
 */
package kd.fi.gl.constant.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 基础资料的公共字段, and the loading of a base data entity's objects by those keys.
 */
public class BaseDataConstant {

    public static final PropertyKey Entity_ID = new PropertyKey("id");
    public static final PropertyKey Entity_Number = new PropertyKey("number");
    public static final PropertyKey Entity_Name = new PropertyKey("name");
    public static final PropertyKey Entity_Enable = new PropertyKey("enable");

    private final String entityName;

    protected BaseDataConstant(String entityName) {
        this.entityName = entityName;
    }

    /** The entity's objects that pass the filters, with the given properties loaded. */
    public List<DynamicEntity> loadEntity(List<QFilter> filters, PropertyKey[] keys) {
        // The keys' names are joined with commas: Entity_ID and Entity_Number give "id,number".
        StringBuilder fields = new StringBuilder();
        for (PropertyKey key : keys) {
            if (fields.length() > 0) {
                fields.append(',');
            }
            fields.append(key.key);
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, fields.toString(),
                filters.toArray(new QFilter[0]));
        // Results keep the order of the loaded array, one entity per object.
        List<DynamicEntity> entities = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            entities.add(new DynamicEntity(object));
        }
        return entities;
    }
}
