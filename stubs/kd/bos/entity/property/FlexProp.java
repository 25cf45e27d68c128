// Stand-in for the host platform's flex (dimension group) field property: its value is the id of a
// dimension group; the base property is the field whose basedata defines the dimensions.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FlexProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;
    private final String basePropertyKey;

    public FlexProp(String name, String basePropertyKey, String displayName, Object defaultValue) {
        this(name, "flex", basePropertyKey, displayName, defaultValue);
    }

    /** A flex field of kind "flex:<entity>" references that dimension-group entity. */
    public FlexProp(String name, String kind, String basePropertyKey, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
        this.basePropertyKey = basePropertyKey;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
