// Stand-in for the host platform's data entity: a map of values typed by its DynamicObjectType.
// A reference holds the referenced object (an id is resolved from the store when read) and
// "<field>_id" gives its id; a dotted name follows references (a text's "name.zh_CN" is the text); unset properties give their default.
// Its state tells whether it came from the store and which properties were set since.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Host;
import standin.Values;

/**
 * On its first read, an entry property gets an empty row collection that is then kept, and a plain
 * Collection value is turned into typed rows. A reference whose id matches no stored object reads
 * as null, while the id stays stored. A reference's "_id" gives 0 when it has no value. set marks
 * the property changed without comparing it to the old value, converts a simple value to the
 * property's kind, and keeps a reference given by id as its key. getLong gives 0 for null, and
 * getBigDecimal gives zero.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The value of the property at an index of the type. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null && base.isRef()) {
                Object v = values.get(base.getName());
                Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                return id == null ? Long.valueOf(0L) : id;
            }
        }
        DynamicProperty p = type.getProperty(name);
        if (values.containsKey(name) || p != null) {
            Object v = values.get(name);
            if (p == null) {
                return v;
            }
            if (p.isCollection()) {
                if (!(v instanceof DynamicObjectCollection)) {
                    DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType());
                    if (v instanceof Collection) {
                        for (Object o : (Collection<?>) v) {
                            rows.add((DynamicObject) o);
                        }
                    }
                    values.put(name, rows);
                    v = rows;
                }
                return v;
            }
            if (p.isRef() && v != null && !(v instanceof DynamicObject)) {
                DynamicObject ref = Host.get().store().copyOf(p.refEntity(), v);
                if (ref != null) {
                    values.put(name, ref); // an id of no stored object stays as it is
                }
                return ref;
            }
            return values.containsKey(name) ? v : p.defaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof String && name.substring(dot + 1).matches("[a-z]{2}_[A-Z]{2}")) {
                return head; // a text in one language: the stand-in keeps one for all
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null && base.isRef()) {
                values.put(base.getName(), Values.key(value));
                state.changed(base.getName());
                return;
            }
        }
        state.changed(name);
        if (p != null && p.isRef() && !(value instanceof DynamicObject)) {
            value = Values.key(value);
        } else if (p != null && !p.isCollection() && !p.isRef()) {
            value = Values.convert(value, p.kind());
        }
        values.put(name, value);
    }

    /** The values as set, without defaults: references may still be ids. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), "date");
    }

    public LocaleString getLocaleString(String name) {
        return new OrmLocaleValue(getString(name));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public boolean getBoolean(String name) {
        return Values.bool(get(name));
    }

    public long getLong(String name) {
        Long v = Values.id(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = Values.convert(get(name), "decimal");
        return v == null ? BigDecimal.ZERO : (BigDecimal) v;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
