// Stand-in for the host platform's simple (value) property. One added to a type at run time by its
// value class is not stored (blank alias); the metadata's field properties extend it.
package kd.bos.dataentity.metadata.dynamicobject;

import standin.Values;

public class DynamicSimpleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        super(name, Values.kindOf(type), null, defaultValue);
        setAlias("");
    }

    protected DynamicSimpleProperty(String name, String kind, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
    }
}
