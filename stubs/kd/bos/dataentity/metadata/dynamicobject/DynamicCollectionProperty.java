// Stand-in for the host platform's collection property (entry rows, several references): its
// value is a collection of objects of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DynamicCollectionProperty(String name, String kind, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType();
    }

    public DynamicObjectType getItemType() {
        return itemType();
    }
}
