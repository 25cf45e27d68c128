// Stand-in for the host platform's reference property: its value is an object of the referenced
// entity's type (the store's type of that entity unless one is set, which also retargets it).
package kd.bos.dataentity.metadata.dynamicobject;

import standin.Host;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;

    public DynamicComplexProperty(String name, String kind, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
    }

    @Override
    public String refEntity() {
        return complexType != null ? complexType.getName() : super.refEntity();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType != null ? complexType : Host.get().store().typeOf(refEntity());
    }

    public DynamicObjectType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
