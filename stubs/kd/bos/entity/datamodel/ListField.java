// Stand-in for the host platform's list column: its key (a property path), the field name it shows,
// its sort type, its source property and the field that controls its format (an amount's currency).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.SortType;

public class ListField {
    private final String listFieldKey;
    private String fieldName;
    private SortType sortType = SortType.NotOrder;
    private DynamicProperty srcFieldProp;
    private ListField controlField;

    public ListField(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.fieldName = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public DynamicProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public ListField getControlField() {
        return controlField;
    }

    public void setControlField(ListField controlField) {
        this.controlField = controlField;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
