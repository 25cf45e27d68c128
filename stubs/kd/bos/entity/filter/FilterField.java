// Stand-in for the host platform's filter field: a property path of an entity ("bookeddate",
// "org.name"), followed through references and entries to the property it ends on.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fieldName;
    private final DynamicProperty fieldProp;
    private final String refEntityId;

    private FilterField(String fieldName, DynamicProperty fieldProp, String refEntityId) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
        this.refEntityId = refEntityId;
    }

    /** The field of a path, or null when the path does not lead to a property. */
    public static FilterField create(MainEntityType type, String fieldName) {
        DynamicObjectType owner = type;
        String ownerEntity = type.getName();
        String[] segments = fieldName.split("\\.");
        for (int i = 0; owner != null; i++) {
            DynamicProperty p = owner.getProperty(segments[i]);
            if (p == null) {
                return null;
            }
            if (i == segments.length - 1) {
                return new FilterField(fieldName, p, ownerEntity);
            }
            if (p instanceof DynamicComplexProperty) {
                ownerEntity = p.refEntity();
                owner = ((DynamicComplexProperty) p).getDynamicComplexPropertyType();
            } else {
                owner = p.itemType();
            }
        }
        return null;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The path's first property: the field of the entity itself. */
    public String getSrcFieldKey() {
        return fieldName.split("\\.")[0];
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public boolean isFieldPropAliasEmpty() {
        return fieldProp.getAlias() == null || fieldProp.getAlias().isEmpty();
    }

    /** The stand-in masks no field. */
    public boolean isDesensitizeField() {
        return false;
    }

    /** The stand-in encrypts no field. */
    public boolean isEncryptField() {
        return false;
    }
}
