// Stand-in for the host platform's entity property. Its kind is the metadata's field type: text,
// integer, long, decimal, amount, date, boolean, combo, billstatus, flex, an entity id (a reference),
// "mulbasedata:<id>", "flex:<id>" (a flex field naming its dimension-group entity, a reference), or
// "entry" (rows of its item type). standin.Meta makes the property class of each kind
// (kd.bos.entity.property); a stored property's column alias is "f" + its name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Values;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String kind;
    private final LocaleString displayName;
    private final Object defaultValue;
    private DynamicObjectType itemType;
    private String alias;
    private int ordinal = -1;

    public DynamicProperty(String name, String kind, String displayName, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.defaultValue = defaultValue;
        this.alias = "f" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The Java type of the values: long for ids, as the platform's property type. */
    public Class<?> getPropertyType() {
        if (isCollection()) {
            return DynamicObjectCollection.class;
        }
        if (isRef()) {
            return DynamicObject.class;
        }
        switch (Values.baseKind(kind)) {
            case "long":
            case "flex":
                return long.class;
            case "integer":
                return int.class;
            case "boolean":
                return boolean.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            default:
                return String.class;
        }
    }

    public String kind() {
        return kind;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    /** The referenced entity id, or null when the property is not a reference. */
    public String refEntity() {
        if (kind.startsWith("mulbasedata:") || kind.startsWith("flex:")) {
            return kind.substring(kind.indexOf(':') + 1);
        }
        return Values.SIMPLE_KINDS.contains(kind) || "entry".equals(kind) ? null : kind;
    }

    public boolean isRef() {
        return refEntity() != null && !isCollection();
    }

    public boolean isCollection() {
        return "entry".equals(kind) || kind.startsWith("mulbasedata:");
    }

    public DynamicObjectType itemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
