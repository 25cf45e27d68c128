// Stand-in for the host platform's text field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public TextProp(String name, String displayName, Object defaultValue) {
        super(name, "text", displayName, defaultValue);
    }
}
