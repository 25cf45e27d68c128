// Stand-in for the host platform's entry property: the entry's rows, of its item type; it names itself by its key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp(String name, String displayName) {
        super(name, "entry", displayName, null);
    }

    @Override
    public String toString() {
        return getName();
    }
}
