// Stand-in for the host platform's event before a filter panel field's picker opens: the field, the
// picker's list parameter, its filters and the custom filters the listeners add.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final transient FormShowParameter formShowParameter;
    private final transient List<QFilter> qfilters = new ArrayList<>();
    private final transient List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, FormShowParameter formShowParameter) {
        super(source);
        this.fieldName = fieldName;
        this.formShowParameter = formShowParameter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
