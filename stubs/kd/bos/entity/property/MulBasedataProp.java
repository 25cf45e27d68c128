// Stand-in for the host platform's multi-basedata field property: rows whose "fbasedataid" (a
// BasedataProp) holds each referenced object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, String kind, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
    }

    /** The entity of the item's reference, which follows it when that is retargeted. */
    @Override
    public String refEntity() {
        DynamicProperty item = itemType() == null ? null : itemType().getProperty("fbasedataid");
        return item != null ? item.refEntity() : super.refEntity();
    }

    public String getBaseEntityId() {
        return refEntity();
    }

    /** Retargets the item's reference. */
    public void setBaseEntityId(String baseEntityId) {
        ((BasedataProp) itemType().getProperty("fbasedataid")).setBaseEntityId(baseEntityId);
    }
}
