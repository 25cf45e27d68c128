// Stand-in for the host platform's basedata (reference) field property: the entity it references
// can be changed at run time, and values set afterwards are read from that entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public BasedataProp(String name, String kind, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
    }

    @Override
    public String refEntity() {
        return baseEntityId != null ? baseEntityId : super.refEntity();
    }

    public String getBaseEntityId() {
        return refEntity();
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
