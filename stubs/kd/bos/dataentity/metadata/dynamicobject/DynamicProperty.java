// Stand-in for the host platform's entity property. Its kind is the metadata's field type: text,
// integer, long, decimal, date, boolean, combo, flex, an entity id (a reference), "mulbasedata:<id>",
// or "entry" (rows of its item type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Values;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final LocaleString displayName;
    private final Object defaultValue;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String displayName, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String kind() {
        return kind;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    /** The referenced entity id, or null when the property is not a reference. */
    public String refEntity() {
        if (kind.startsWith("mulbasedata:")) {
            return kind.substring("mulbasedata:".length());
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
