package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态实体: a loaded entity object read through its property keys.
 */
public class DynamicEntity {

    private final DynamicObject dynamicObject;

    public DynamicEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public String getString(PropertyKey key) {
        return dynamicObject.getString(key.key);
    }

    /** A multi-language text in the current language. */
    public String getLocalString(PropertyKey key) {
        Object value = dynamicObject.get(key.key);
        return value == null ? null : dynamicObject.getLocaleString(key.key).getLocaleValue();
    }

    /** The id of a reference property, or the value of a number property. */
    public long getLong(PropertyKey key) {
        Object value = dynamicObject.get(key.key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : dynamicObject.getLong(key.key);
    }

    /** A text along a path of references: {valuesource, number} reads valuesource.number. */
    public String getInnerString(PropertyKey[] keys) {
        DynamicObject current = dynamicObject;
        for (int i = 0; i < keys.length - 1; i++) {
            if (current == null) {
                return null;
            }
            current = current.getDynamicObject(keys[i].key);
        }
        return current == null ? null : current.getString(keys[keys.length - 1].key);
    }
}
