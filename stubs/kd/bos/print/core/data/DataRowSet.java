// Stand-in for the host platform's print data row: fields by name.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

/**
 * Fields keep insertion order; getCollectionField throws on other kinds.
 */
public class DataRowSet extends LinkedHashMap<String, Field> {
    private static final long serialVersionUID = 1L;

    public void add(String name, Field field) {
        put(name, field);
    }

    public Field getField(String name) {
        return get(name);
    }

    public CollectionField getCollectionField(String name) {
        return (CollectionField) get(name);
    }
}
