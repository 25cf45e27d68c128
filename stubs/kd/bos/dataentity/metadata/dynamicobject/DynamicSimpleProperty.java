// Stand-in for the host platform's simple (value) property, added to a type at run time.
package kd.bos.dataentity.metadata.dynamicobject;

import standin.Values;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        super(name, Values.kindOf(type), null, defaultValue);
    }
}
