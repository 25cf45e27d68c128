// Stand-in for the host platform's formats of a list page's amount fields: the fields to format and
// the page's rows (the stand-in's list shows plain values).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;

public class NumberFormatProvider {
    private final List<FmtField> fields;
    private final DynamicObjectCollection rows;

    public NumberFormatProvider(List<FmtField> fields, DynamicObjectCollection rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<FmtField> getFields() {
        return fields;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }
}
