// Stand-in for the host platform's report filter item: a filter field's name, value and compare type.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String propName;
    private Object value;
    private final String compareType;

    /** An empty item (no field, no value). */
    public FilterItemInfo() {
        this(null, null, null);
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    /** A basedata value gives its pk; an empty value 0. */
    public long getLong() {
        Long v = Values.id(value);
        return v == null ? 0L : v;
    }

    public boolean getBoolean() {
        return Values.bool(value);
    }

    /** A basedata value gives its pk as text. */
    public String getString() {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public Date getDate() {
        return (Date) (value instanceof String ? Values.convert(value, "date") : value);
    }

    public DynamicObject getDynamicObject() {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
